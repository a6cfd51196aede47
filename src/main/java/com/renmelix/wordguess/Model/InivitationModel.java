/*
 * Plain holder of one game notification's values, all strings; msg has only a setter, so its text
 * can't be read back from here.
 */
package com.renmelix.wordguess.Model;

/**
 * A push message about a game: an invitation, its answer, or the game's end. String fields
 * start as "".
 */
public class InivitationModel {

	/**
	 * notificationCode is kept as text and nothing here tells the kinds of notification apart, so
	 * callers compare the code themselves.
	 */
	private String notificationCode = "", gameId = "", userName = "", userType = "", ownerid = "",
			msg = "";

	public String getNotificationCode() {
		return notificationCode;
	}

	public void setNotificationCode(String notificationCode) {
		this.notificationCode = notificationCode;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
