// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the container formats of the streams and subtitles.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"),
    M4A("m4a"),
    WEBMA("webm"),
    VTT("vtt");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() { return suffix; }

    /** The format with this suffix, or null. */
    public static MediaFormat fromSuffix(String suffix) {
        for (MediaFormat f : values()) if (f.suffix.equals(suffix)) return f;
        return null;
    }
}
