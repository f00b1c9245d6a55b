// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// thrown when a page can't be fetched or read (unknown video or channel, bad URL, HTTP error).
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
