// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the YouTube service: the extractors for a video, a channel and a search.
package org.schabi.newpipe.extractor;

import java.util.List;
import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory = new SearchQueryHandlerFactory();

    /** A watch, youtu.be, shorts or embed URL; anything else throws. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        return new StreamExtractor(url);
    }

    /** A /channel/UC…, /@handle, /c/name or /user/name URL; anything else throws. */
    public ChannelExtractor getChannelExtractor(String url) throws ExtractionException {
        return new ChannelExtractor(url);
    }

    public SearchExtractor getSearchExtractor(String query, List<String> contentFilters, String sortFilter) {
        return new SearchExtractor(searchQHFactory.fromQuery(query, contentFilters, sortFilter));
    }

    public SearchQueryHandlerFactory getSearchQHFactory() { return searchQHFactory; }
}
