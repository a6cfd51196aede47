/*
 * Holds either one game's chat session or one message in it, and the same class serves both. A
 * session carries both players' ids and names, the move count and limit, the word, and the points.
 * Its messages are further ChatList objects kept in chatListing. A message uses userid, usertype,
 * message, createtime and the writer's name, email and picture. Nothing links the two uses, so the
 * caller decides which fields apply.
 */
package com.renmelix.wordguess.Model;

import java.util.ArrayList;

/**
 * A chat session of one game, or one message in it. The session carries the players, the move
 * counts and points; a message carries its writer and text. String fields start as "".
 */
public class ChatList {

	/**
	 * Key strings for a session's values. They match the fields only loosely: GAMEID is "gameId"
	 * while the field is gameid, and CHAT_LISTING is "chatListing".
	 */
	public static final String STATUS = "status";
	public static final String GAMEID = "gameId";
	public static final String GUESSER_ID = "guesserId";
	public static final String DESCRIBER_ID = "describerId";
	public static final String MOVE_COUNT = "moveCount";
	public static final String MAX_ALLOWED = "maxAllowed";
	public static final String CHAT_LISTING = "chatListing";
	/**
	 * Key strings for one message and the user who wrote it; USERNAME is "userName" and
	 * PROFILE_PIC is "profilePic".
	 */
	public static final String USER_ID = "userId";
	public static final String MESSAGE = "message";
	public static final String CREATE_TIME = "createTime";
	public static final String USERNAME = "userName";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String PROFILE_PIC = "profilePic";

	/**
	 * Every value is kept as text, counts and points too, and none is checked or converted here. A
	 * reader comparing movecount "3" with maxAllowed "10" must parse both, because as strings "3"
	 * sorts after "10".
	 */
	private String status = "", gameid = "", guesserid = "", describerid = "", guesserName = "",
			describerName = "", movecount = "", maxAllowed = "", wordname = "", describerpoint = "",
			guesserpoint = "", total_points = "", gamewin_points = "", isQuit = "", badword = "",
			userid = "", usertype = "", message = "", createtime = "", username = "", name = "", email = "",
			profilepic = "";
	/**
	 * False until a caller sets it; nothing here works it out from movecount or maxAllowed.
	 */
	private boolean matchComplete = false;
	/**
	 * Starts as null, not as an empty list, so getChatListing returns null until setChatListing is
	 * called. The setter keeps the list it is given, so changes made through either reference show
	 * in both.
	 */
	private ArrayList<ChatList> chatListing;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getGuesserid() {
		return guesserid;
	}

	public void setGuesserid(String guesserid) {
		this.guesserid = guesserid;
	}

	public String getDescriberid() {
		return describerid;
	}

	public void setDescriberid(String describerid) {
		this.describerid = describerid;
	}

	public String getGuesserName() {
		return guesserName;
	}

	public void setGuesserName(String guesserName) {
		this.guesserName = guesserName;
	}

	public String getDescriberName() {
		return describerName;
	}

	public void setDescriberName(String describerName) {
		this.describerName = describerName;
	}

	public String getMovecount() {
		return movecount;
	}

	public void setMovecount(String movecount) {
		this.movecount = movecount;
	}

	public String getMaxAllowed() {
		return maxAllowed;
	}

	public void setMaxAllowed(String maxAllowed) {
		this.maxAllowed = maxAllowed;
	}

	public String getWordname() {
		return wordname;
	}

	public void setWordname(String wordname) {
		this.wordname = wordname;
	}

	public void setDescriberpoint(String describerpoint) {
		this.describerpoint = describerpoint;
	}

	public void setGuesserpoint(String guesserpoint) {
		this.guesserpoint = guesserpoint;
	}

	public String getTotal_points() {
		return total_points;
	}

	public void setTotal_points(String total_points) {
		this.total_points = total_points;
	}

	public String getGamewin_points() {
		return gamewin_points;
	}

	public void setGamewin_points(String gamewin_points) {
		this.gamewin_points = gamewin_points;
	}

	public String getIsQuit() {
		return isQuit;
	}

	public void setIsQuit(String isQuit) {
		this.isQuit = isQuit;
	}

	public String getBadword() {
		return badword;
	}

	public void setBadword(String badword) {
		this.badword = badword;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getProfilepic() {
		return profilepic;
	}

	public void setProfilepic(String profilepic) {
		this.profilepic = profilepic;
	}

	public boolean isMatchComplete() {
		return matchComplete;
	}

	public void setMatchComplete(boolean matchComplete) {
		this.matchComplete = matchComplete;
	}

	public ArrayList<ChatList> getChatListing() {
		return chatListing;
	}

	public void setChatListing(ArrayList<ChatList> chatListing) {
		this.chatListing = chatListing;
	}
}
