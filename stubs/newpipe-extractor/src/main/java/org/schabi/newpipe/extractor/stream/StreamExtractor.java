// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// one video's details and streams (muxed, video-only, audio, subtitles).
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.services.youtube.YoutubeApi;

public class StreamExtractor {
    private final String id;
    private JSONObject video;

    public StreamExtractor(String url) throws ExtractionException {
        this.id = YoutubeApi.videoId(url);
    }

    /** Fetches the video; an unknown video throws. */
    public void fetchPage() throws IOException, ExtractionException {
        // Each call sends a new request, and getters that read video throw NullPointerException
        // until this has run once, while NewPipe Extractor fetches only once and throws
        // IllegalStateException from assertPageFetched.
        video = YoutubeApi.get("/api/video?id=" + YoutubeApi.enc(id));
    }

    public String getId() { return id; }

    public String getUrl() { return YoutubeApi.WWW + "/watch?v=" + id; }

    public String getName() { return video.optString("title"); }

    public String getUploaderName() { return video.optString("channelTitle"); }

    public String getUploaderUrl() { return YoutubeApi.channelUrl(video.optString("channelId")); }

    public DateWrapper getUploadDate() { return YoutubeApi.date(video.optString("uploaded", null)); }

    /** In seconds. */
    public long getLength() { return video.optLong("duration"); }

    public long getViewCount() { return video.optLong("views", -1); }

    public long getLikeCount() { return video.optLong("likes", -1); }

    public List<Image> getThumbnails() { return YoutubeApi.images(video.optJSONArray("thumbnails")); }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> out = new ArrayList<>();
        for (JSONObject o : list("audio")) {
            // A track name other than original or dubbed, such as descriptive, makes valueOf
            // throw, since this AudioTrackType lacks NewPipe Extractor's DESCRIPTIVE and SECONDARY
            // values.
            out.add(new AudioStream(o.optString("url"), MediaFormat.fromSuffix(o.optString("format")),
                    o.optInt("bitrate"), AudioTrackType.valueOf(o.optString("track", "original").toUpperCase(java.util.Locale.ROOT))));
        }
        return out;
    }

    /** Streams with video and sound. */
    public List<VideoStream> getVideoStreams() { return videos("muxed"); }

    public List<VideoStream> getVideoOnlyStreams() { return videos("videoOnly"); }

    public List<SubtitlesStream> getSubtitlesDefault() {
        List<SubtitlesStream> out = new ArrayList<>();
        for (JSONObject o : list("subtitles")) {
            out.add(new SubtitlesStream(o.optString("url"), MediaFormat.fromSuffix(o.optString("format")),
                    o.optString("lang")));
        }
        return out;
    }

    public List<SubtitlesStream> getSubtitles(MediaFormat format) {
        List<SubtitlesStream> out = new ArrayList<>();
        for (SubtitlesStream s : getSubtitlesDefault()) if (s.getFormat() == format) out.add(s);
        return out;
    }

    /** Empty: the server offers no HLS manifest. */
    public String getHlsUrl() { return ""; }

    /** Empty: the server offers no DASH manifest. */
    public String getDashMpdUrl() { return ""; }

    private List<VideoStream> videos(String key) {
        List<VideoStream> out = new ArrayList<>();
        for (JSONObject o : list(key)) {
            out.add(new VideoStream(o.optString("url"), MediaFormat.fromSuffix(o.optString("format")),
                    o.optString("resolution")));
        }
        return out;
    }

    private List<JSONObject> list(String key) {
        JSONArray array = video.optJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }
}
