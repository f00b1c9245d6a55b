// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a subtitles file in one language.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class SubtitlesStream extends Stream {
    private final String languageTag;

    public SubtitlesStream(String content, MediaFormat format, String languageTag) {
        super(content, format);
        this.languageTag = languageTag;
    }

    /** For example "en". */
    public String getLanguageTag() { return languageTag; }
}
