// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// builds the handler of a search.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandlerFactory {

    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, contentFilters, sortFilter);
    }
}
