// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a search over the server's videos and channels, first page.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeApi;

/**
 * Any other filter, such as "playlists", searches everything here, while NewPipe Extractor would
 * then search playlists only.
 */
public class SearchExtractor extends ListExtractor<InfoItem> {
    private final SearchQueryHandler handler;
    private JSONObject answer;

    public SearchExtractor(SearchQueryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void fetchPage() throws IOException, ExtractionException {
        List<String> filters = handler.getContentFilters();
        String type = filters.contains("videos") ? "videos" : filters.contains("channels") ? "channels" : "all";
        answer = YoutubeApi.get("/api/search?q=" + YoutubeApi.enc(handler.getSearchString()) + "&type=" + type);
    }

    @Override
    public InfoItemsPage<InfoItem> getInitialPage() throws IOException, ExtractionException {
        if (answer == null) fetchPage();
        return new InfoItemsPage<>(YoutubeApi.items(answer), YoutubeApi.nextPage(answer));
    }
}
