/*
 * Holds the values describing one live broadcast and its host as a mutable set of strings, one
 * private field per value, each with a plain setter and getter. Nothing is checked or converted.
 * Values that look numeric, such as counts and durations, are stored as text. Every field stays
 * null until its setter runs, and each setter overwrites the old value, so the last call wins.
 */
package com.ralvero.liveRoom;

public class LiveParams {
    private String liveTitle;//直播标题
    private String topHot;//顶部热点
    private String userImage;//用户头像
    private String newAttentionNumber;//新增关注
    private String charmValue;//魅力值
    private String id;//id
    private String session;//session
    private String liveRoomId;//liveRoomId
    private String chatRoomId;//聊天室id
    private String nickname;//用户昵称
    private String liveDuration;//直播时长
    private String shareTimes;//分享次数
    private String newGift;//新增礼物
    private String localCity;
    /**
     * The count fields are strings, so callers must parse them and handle null or non-numeric text
     * themselves.
     */
    private String giftNumber;//新增礼物数量


    /**
     * Each setter stores the reference exactly as passed, including null or empty text.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setLiveTitle(String liveTitle) {
        this.liveTitle = liveTitle;
    }

    public String getLiveTitle() {
        return liveTitle;
    }

    public void setLiveRoomId(String liveRoomId) {
        this.liveRoomId = liveRoomId;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCharmValue(String charmValue) {
        this.charmValue = charmValue;
    }

    public String getCharmValue() {
        return charmValue;
    }

    public void setNewAttentionNumber(String newAttentionNumber) {
        this.newAttentionNumber = newAttentionNumber;
    }

    public String getNewAttentionNumber() {
        return newAttentionNumber;
    }

    public void setTopHot(String topHot) {
        this.topHot = topHot;
    }

    public String getTopHot() {
        return topHot;
    }

    public void setLiveDuration(String liveDuration) {
        this.liveDuration = liveDuration;
    }

    public String getLiveDuration() {
        return liveDuration;
    }

    public void setShareTimes(String shareTimes) {
        this.shareTimes = shareTimes;
    }

    public String getShareTimes() {
        return shareTimes;
    }

    public void setNewGift(String newGift) {
        this.newGift = newGift;
    }

    public String getNewGift() {
        return newGift;
    }

    /**
     * Stores the count as given, with no arithmetic. Adding to it means reading, parsing and
     * setting the value back.
     */
    public void setGiftNumber(String giftNumber) {
        this.giftNumber = giftNumber;
    }

    public String getGiftNumber() {
        return giftNumber;
    }

    public void setLocalCity(String localCity) {
        this.localCity = localCity;
    }

    /**
     * Returns null if setLocalCity was never called.
     */
    public String getLocalCity() {
        return localCity;
    }
}
