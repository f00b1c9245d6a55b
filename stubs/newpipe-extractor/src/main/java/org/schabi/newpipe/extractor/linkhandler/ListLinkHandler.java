// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// names a list: its URL, id, content filters (for example "videos") and sort filter.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class ListLinkHandler {
    private final String url;
    private final String id;
    private final List<String> contentFilters;
    private final String sortFilter;

    public ListLinkHandler(String url, String id, List<String> contentFilters, String sortFilter) {
        this.url = url;
        this.id = id;
        this.contentFilters = contentFilters;
        this.sortFilter = sortFilter;
    }

    public String getUrl() { return url; }

    public String getId() { return id; }

    public List<String> getContentFilters() { return contentFilters; }

    public String getSortFilter() { return sortFilter; }
}
