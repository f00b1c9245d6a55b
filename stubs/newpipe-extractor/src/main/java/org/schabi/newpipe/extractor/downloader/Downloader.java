// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the HTTP client the app registers with NewPipe.init; every request of the extractor goes through it.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
