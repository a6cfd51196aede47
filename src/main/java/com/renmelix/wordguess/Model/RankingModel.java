/*
 * Holds one ranking entry and, in the same object, the logged-in player's own entry, along with a
 * server status code and message and a list of further entries. All string fields start as empty
 * strings rather than null, so a getter on a field never set returns "". Through the list field,
 * one instance can act as the container for a whole leaderboard while each element uses only the
 * per-entry fields. The static strings are fixed key names such as "userId" and "points"; nothing
 * in this class reads them.
 */
package com.renmelix.wordguess.Model;

import java.util.ArrayList;

public class RankingModel {

	public static final String USERID = "userId";
	public static final String USERNAME = "userName";
	public static final String POINTS = "points";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String PROFILE_PIC="profilePic";

	/**
	 * Per-entry fields come first and the logged-prefixed copies follow. The two sets are
	 * independent, so setting points leaves loggedPoints unchanged. Points and ranking are kept as
	 * text, so comparing or sorting them as numbers needs parsing first.
	 */
	private String userid = "", points = "", username = "", name = "",email = "",
			profilepic = "", ranking = "", loggedUserid = "",
			loggedPoints = "", loggedUsername = "", loggedName = "",
			loggedEmail = "", loggedProfilepic = "", loggedRanking = "";
			
	private String statuscode = "", statusMessage = "";
	/**
	 * False until set. Unlike the string fields it has no empty state, so it cannot express "not
	 * yet known".
	 */
	private boolean loggedUserInTopRanking = false;
	/**
	 * Kept as text rather than a boolean, so callers compare it against whatever string was
	 * stored.
	 */
	private String isPlayedOneTime = "";

	public static final String TOP_USER = "topUsers";

	public String getIsPlayedOneTime() {
		return isPlayedOneTime;
	}

	public void setIsPlayedOneTime(String isPlayedOneTime) {
		this.isPlayedOneTime = isPlayedOneTime;
	}

	public String getLoggedUserid() {
		return loggedUserid;
	}

	public void setLoggedUserid(String loggedUserid) {
		this.loggedUserid = loggedUserid;
	}

	public String getLoggedPoints() {
		return loggedPoints;
	}

	public void setLoggedPoints(String loggedPoints) {
		this.loggedPoints = loggedPoints;
	}

	public String getLoggedUsername() {
		return loggedUsername;
	}

	public void setLoggedUsername(String loggedUsername) {
		this.loggedUsername = loggedUsername;
	}

	public String getLoggedName() {
		return loggedName;
	}

	public void setLoggedName(String loggedName) {
		this.loggedName = loggedName;
	}

	public String getLoggedEmail() {
		return loggedEmail;
	}

	public void setLoggedEmail(String loggedEmail) {
		this.loggedEmail = loggedEmail;
	}

	public String getLoggedProfilepic() {
		return loggedProfilepic;
	}

	public void setLoggedProfilepic(String loggedProfilepic) {
		this.loggedProfilepic = loggedProfilepic;
	}

	public String getLoggedRanking() {
		return loggedRanking;
	}

	public void setLoggedRanking(String loggedRanking) {
		this.loggedRanking = loggedRanking;
	}

	public boolean isLoggedUserInTopRanking() {
		return loggedUserInTopRanking;
	}

	public void setLoggedUserInTopRanking(boolean loggedUserInTopRanking) {
		this.loggedUserInTopRanking = loggedUserInTopRanking;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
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

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public String getStatuscode() {
		return statuscode;
	}

	public void setStatuscode(String statuscode) {
		this.statuscode = statuscode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public ArrayList<RankingModel> getRankList() {
		return rankList;
	}

	/**
	 * Stores the passed list reference itself, so later changes to that list show through
	 * getRankList.
	 */
	public void setRankList(ArrayList<RankingModel> rankList) {
		this.rankList = rankList;
	}

	/**
	 * Declared after its accessors but created at construction, so getRankList returns an empty
	 * list, not null, unless setRankList is given null.
	 */
	private ArrayList<RankingModel> rankList = new ArrayList<RankingModel>();

}
