// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// what kind of stream an item is.
package org.schabi.newpipe.extractor.stream;

/**
 * Fewer values than the library, which also has NONE, AUDIO_STREAM and the post-live kinds.
 */
public enum StreamType {
    VIDEO_STREAM,
    LIVE_STREAM,
    AUDIO_LIVE_STREAM
}
