// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a media stream: its URL (content) and format.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private final MediaFormat format;

    protected Stream(String content, MediaFormat format) {
        this.content = content;
        this.format = format;
    }

    /** The content is always a URL here. */
    public boolean isUrl() { return true; }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }
}
