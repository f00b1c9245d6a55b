// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a video in a search result or a channel's videos tab.
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.localization.DateWrapper;

/**
 * Every value comes in through this one constructor and stays fixed, while NewPipe Extractor's
 * StreamInfoItem takes a service id, URL, name and stream type and gets the rest through setters.
 */
public class StreamInfoItem extends InfoItem {
    private final StreamType streamType;
    private final String uploaderName;
    private final String uploaderUrl;
    private final DateWrapper uploadDate;
    private final long duration;
    private final long viewCount;
    private final boolean shortFormContent;

    public StreamInfoItem(String url, String name, List<Image> thumbnails, StreamType streamType, String uploaderName,
                          String uploaderUrl, DateWrapper uploadDate, long duration, long viewCount,
                          boolean shortFormContent) {
        super(url, name, thumbnails);
        this.streamType = streamType;
        this.uploaderName = uploaderName;
        this.uploaderUrl = uploaderUrl;
        this.uploadDate = uploadDate;
        this.duration = duration;
        this.viewCount = viewCount;
        this.shortFormContent = shortFormContent;
    }

    public StreamType getStreamType() { return streamType; }

    public String getUploaderName() { return uploaderName; }

    public String getUploaderUrl() { return uploaderUrl; }

    /** null when unknown. */
    public DateWrapper getUploadDate() { return uploadDate; }

    /** In seconds; -1 when unknown. */
    public long getDuration() { return duration; }

    /** -1 when unknown. */
    public long getViewCount() { return viewCount; }

    public boolean isShortFormContent() { return shortFormContent; }
}
