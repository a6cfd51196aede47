/*
 * Carries the current user's game state as plain strings, each with a getter and setter, except
 * name, which can only be set.
 */
package com.renmelix.wordguess.Model;

/**
 * The logged-in user's game as GAME_STATUS_FOR_CURRENT_USER returns it. String fields start
 * as "".
 */
public class CurrentGameStatus {

	/**
	 * Each value stays the text it was set with; status, gamestatus and xrayVision are neither
	 * parsed nor checked here.
	 */
	private String status = "", gameid = "", gamestatus = "", ownerid = "", usertype = "",
			xrayVision = "", name = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getGamestatus() {
		return gamestatus;
	}

	public void setGamestatus(String gamestatus) {
		this.gamestatus = gamestatus;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getXrayVision() {
		return xrayVision;
	}

	public void setXrayVision(String xrayVision) {
		this.xrayVision = xrayVision;
	}

	public void setName(String name) {
		this.name = name;
	}
}
