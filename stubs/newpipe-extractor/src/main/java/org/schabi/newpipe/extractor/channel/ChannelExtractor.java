// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a channel's page, found by id, @handle, custom name or user name; unknown channels throw in fetchPage.
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeApi;

public class ChannelExtractor {
    private final String query;
    private JSONObject channel;

    public ChannelExtractor(String url) throws ExtractionException {
        this.query = YoutubeApi.channelQuery(url);
    }

    public void fetchPage() throws IOException, ExtractionException {
        channel = YoutubeApi.get("/api/channel?" + query);
    }

    /** The channel's canonical URL, https://www.youtube.com/channel/UC…. */
    public String getUrl() { return YoutubeApi.channelUrl(getId()); }

    public String getId() { return channel.optString("id"); }

    public String getName() { return channel.optString("title"); }

    public List<Image> getAvatars() { return List.of(new Image(channel.optString("avatar"), 160, 90)); }
}
