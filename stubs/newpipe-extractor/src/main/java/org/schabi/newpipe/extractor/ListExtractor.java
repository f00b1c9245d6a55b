// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// an extractor of a paged list, and one page of it.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public abstract class ListExtractor<R extends InfoItem> {

    public abstract void fetchPage() throws IOException, ExtractionException;

    public abstract InfoItemsPage<R> getInitialPage() throws IOException, ExtractionException;

    public static final class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return items; }

        /** null when this is the last page. */
        public Page getNextPage() { return nextPage; }
    }
}
