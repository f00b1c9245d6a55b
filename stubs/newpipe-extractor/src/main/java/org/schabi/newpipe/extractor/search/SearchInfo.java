// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a search's first page and the pages after it.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeApi;

/**
 * Both static methods ignore service, and getMoreItems also ignores handler and requests the
 * page's URL as it stands, while NewPipe Extractor goes through
 * service.getSearchExtractor(handler) for both.
 */
public class SearchInfo {
    private final String searchString;
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private SearchInfo(String searchString, List<InfoItem> relatedItems, Page nextPage) {
        this.searchString = searchString;
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler)
            throws IOException, ExtractionException {
        SearchExtractor extractor = new SearchExtractor(handler);
        extractor.fetchPage();
        InfoItemsPage<InfoItem> page = extractor.getInitialPage();
        return new SearchInfo(handler.getSearchString(), page.getItems(), page.getNextPage());
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler handler, Page page)
            throws IOException, ExtractionException {
        if (page == null) throw new ExtractionException("No page after the last one");
        org.json.JSONObject answer = YoutubeApi.get(page.getUrl());
        return new InfoItemsPage<>(YoutubeApi.items(answer), YoutubeApi.nextPage(answer));
    }

    public String getSearchString() { return searchString; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    /** null when there is no second page. */
    public Page getNextPage() { return nextPage; }
}
