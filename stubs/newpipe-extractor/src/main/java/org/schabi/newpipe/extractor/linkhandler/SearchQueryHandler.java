// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a search: the query and its filters ("videos", "channels"; none = both).
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SearchQueryHandler extends ListLinkHandler {

    public SearchQueryHandler(String searchString, List<String> contentFilters, String sortFilter) {
        super("https://www.youtube.com/results?search_query=" + URLEncoder.encode(searchString, StandardCharsets.UTF_8),
                searchString, contentFilters, sortFilter);
    }

    public String getSearchString() { return getId(); }
}
