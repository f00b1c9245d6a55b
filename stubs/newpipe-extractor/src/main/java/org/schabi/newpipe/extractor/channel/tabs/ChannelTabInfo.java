// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a channel's videos tab, newest first, page by page.
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeApi;

public class ChannelTabInfo {
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private ChannelTabInfo(List<InfoItem> relatedItems, Page nextPage) {
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab)
            throws IOException, ExtractionException {
        // Here service and the tab's URL and filters go unused; NewPipe Extractor reads the tab
        // through the service's tab extractor.
        JSONObject answer = YoutubeApi.get("/api/channel/videos?id=" + YoutubeApi.enc(tab.getId()));
        return new ChannelTabInfo(YoutubeApi.items(answer), YoutubeApi.nextPage(answer));
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
            throws IOException, ExtractionException {
        if (page == null) throw new ExtractionException("No page after the last one");
        // Likewise only the page URL is used here.
        JSONObject answer = YoutubeApi.get(page.getUrl());
        return new InfoItemsPage<>(YoutubeApi.items(answer), YoutubeApi.nextPage(answer));
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    /** null when this is the last page. */
    public Page getNextPage() { return nextPage; }
}
