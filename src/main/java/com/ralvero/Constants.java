package com.ralvero;

/**
 * Addresses of the app server and the live stream prefix. The follow, follow-status and share
 * URLs end in "?" because callers append "lid=..."; the gift URLs end at the path because callers
 * append "?uid=...".
 */
public class Constants {

    /**
     * Every HTTP address below is built on this base, so changing it moves all app-server calls at
     * once.
     */
    private static final String SERVER_URL = "http://127.0.0.1:18080";

    public static final String getAuchorFollowUrl = SERVER_URL + "/follow/status?";

    public static final String followAuchorUrl = SERVER_URL + "/follow/add?";

    public static final String shareStatisticsUrl = SERVER_URL + "/share/statistics?";

    public static final String getGiftUrl = SERVER_URL + "/gift/list";

    public static final String sendGiftUrl = SERVER_URL + "/gift/send";

    /**
     * The stream address is RTMP, not HTTP, so it does not share SERVER_URL's host or port.
     */
    public static final String livePlayUrl = "rtmp://127.0.0.1:1935/live/";
}
