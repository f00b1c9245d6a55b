// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// holds the Downloader and Localization the app registers before any extractor call.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization = new Localization("en", "GB");

    private NewPipe() {}

    public static void init(Downloader d, Localization l) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() { return downloader; }

    public static Localization getPreferredLocalization() { return localization; }
}
