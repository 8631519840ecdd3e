package com.ralvero.components.share;

/**
 * What the share panel shares: the live video's link, title, description and picture, and the live
 * and user ids that the share statistics report.
 */
public class ShareParams {
    /**
     * Every field starts null, and its getter returns null until the value is set.
     */
    private String title;
    private String description;
    private String liveUrl;
    private String liveImage;
    private String liveId;
    private String userId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public void setLiveUrl(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    public String getLiveImage() {
        return liveImage;
    }

    public String getLiveId() {
        return liveId;
    }

    public String getUserId() {
        return userId;
    }
}
