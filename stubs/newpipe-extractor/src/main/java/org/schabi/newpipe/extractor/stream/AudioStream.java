// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// an audio-only stream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class AudioStream extends Stream {
    private final int averageBitrate;
    private final AudioTrackType audioTrackType;

    public AudioStream(String content, MediaFormat format, int averageBitrate, AudioTrackType audioTrackType) {
        super(content, format);
        this.averageBitrate = averageBitrate;
        this.audioTrackType = audioTrackType;
    }

    /** In kbps. */
    public int getAverageBitrate() { return averageBitrate; }

    public AudioTrackType getAudioTrackType() { return audioTrackType; }
}
