// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a cursor to the next page of a list (the URL that answers it).
package org.schabi.newpipe.extractor;

public final class Page {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
}
