// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a channel and its tabs (the "videos" tab).
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelInfo {
    private final String name;
    private final List<ListLinkHandler> tabs;

    private ChannelInfo(String name, List<ListLinkHandler> tabs) {
        this.name = name;
        this.tabs = tabs;
    }

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        ChannelExtractor extractor = service.getChannelExtractor(url);
        extractor.fetchPage();
        // Only a videos tab, unlike NewPipe Extractor, which lists the channel's tabs, such as
        // shorts and live.
        ListLinkHandler videos =
                new ListLinkHandler(extractor.getUrl() + "/videos", extractor.getId(), List.of("videos"), "");
        return new ChannelInfo(extractor.getName(), List.of(videos));
    }

    public String getName() { return name; }

    public List<ListLinkHandler> getTabs() { return tabs; }
}
