/*
 * A plain mutable holder of fifteen String properties, each with a getter and setter that store
 * and return the value as given, with no checks or conversion. No constructor sets anything, so
 * every property reads null until its setter is called.
 */
package com.ralvero.livePlayer;

public class LivePlayerEntity {

	private String userId;

	private String userName;

	private String userStar;

	private String userHeadImage;

	private String liveRoomId;

	private String chatRoomId;

	private String stream;

	private String hostId;

	private String hostCharm;

	private String hostImage;

	private String hostName;

	private String liveTitle;

    /**
     * Kept as free text; no set of allowed values is enforced here.
     */
    private String followStatus;

    private String playUrl;

	/**
	 * Stored as text like every other property, so a caller must parse it before comparing or
	 * adding amounts; a null or non-numeric value is not caught here.
	 */
	private String balance;

	public void setUserId(String userId){
		this.userId = userId;
	}
	public String getUserId(){
		return userId;
	}

	public void setUserName(String userName){
		this.userName = userName;
	}
	public String getUserName(){
		return userName;
	}

	public void setUserStar(String userStar){
		this.userStar = userStar;
	}
	public String getUserStar(){
		return userStar;
	}

	public void setUserHeadImage(String userHeadImage){
		this.userHeadImage = userHeadImage;
	}
	public String getUserHeadImage(){
		return userHeadImage;
	}

	public void setLiveRoomId(String liveRoomId){
		this.liveRoomId = liveRoomId;
	}
	public String getLiveRoomId(){
		return liveRoomId;
	}

	public void setChatRoomId(String chatRoomId){
		this.chatRoomId = chatRoomId;
	}
	public String getChatRoomId(){
		return chatRoomId;
	}

	public void setStream(String stream){
		this.stream = stream;
	}
	public String getStream(){
		return stream;
	}

	public void setHostId(String hostId){
		this.hostId = hostId;
	}
	public String getHostId(){
		return hostId;
	}

	public void setHostCharm(String hostCharm){
		this.hostCharm = hostCharm;
	}
	public String getHostCharm(){
		return hostCharm;
	}

	public void setHostImage(String hostImage){
		this.hostImage = hostImage;
	}
	public String getHostImage(){
		return hostImage;
	}

	public void setHostName(String hostName){
		this.hostName = hostName;
	}
	public String getHostName(){
		return hostName;
	}

	public void setLiveTitle(String liveTitle){
		this.liveTitle = liveTitle;
	}
	public String getLiveTitle(){
		return liveTitle;
	}

	public void setFollowStatus(String followStatus) {
		this.followStatus = followStatus;
	}

	public String getFollowStatus() {
		return followStatus;
	}

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
}
