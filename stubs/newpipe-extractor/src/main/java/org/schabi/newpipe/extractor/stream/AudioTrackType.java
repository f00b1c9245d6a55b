// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the language track an audio stream carries.
package org.schabi.newpipe.extractor.stream;

/**
 * Only two values here; the library also has DESCRIPTIVE.
 */
public enum AudioTrackType {
    ORIGINAL,
    DUBBED
}
