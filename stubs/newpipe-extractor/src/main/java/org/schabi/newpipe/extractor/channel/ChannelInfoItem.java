// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// a channel in a search result.
package org.schabi.newpipe.extractor.channel;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(String url, String name, List<Image> thumbnails) {
        super(url, name, thumbnails);
    }
}
