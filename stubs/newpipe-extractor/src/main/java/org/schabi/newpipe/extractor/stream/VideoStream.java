// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a video stream, with sound (muxed) or video only.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream extends Stream {
    private final String resolution;

    public VideoStream(String content, MediaFormat format, String resolution) {
        super(content, format);
        this.resolution = resolution;
    }

    /** For example "720p". */
    public String getResolution() { return resolution; }
}
