// Stand-in for the share SDK's UMVideo (the SDK is not served by any registry): a video link with its
// title, description and thumbnail, as ShareAction hands it to the platform.
package com.umeng.socialize.media;

public class UMVideo {
    private final String url;
    private UMImage thumb;
    private String title;
    private String description;

    public UMVideo(String url) {
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
