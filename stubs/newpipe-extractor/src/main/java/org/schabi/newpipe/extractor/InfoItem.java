// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// an entry of a result list (a video or a channel).
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(String url, String name, List<Image> thumbnails) {
        this.url = url;
        this.name = name;
        this.thumbnails = thumbnails;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }
}
