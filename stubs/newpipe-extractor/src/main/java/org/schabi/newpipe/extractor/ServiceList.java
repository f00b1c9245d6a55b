// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the one service the app uses.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {}
}
