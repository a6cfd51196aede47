/*
 * Carries one user's profile, login, game and score data as strings, together with the status code
 * and message of a server reply. It can also hold a list of further instances for replies that
 * cover several users. It is Serializable, so an instance, including its nested list, can be
 * written with Java serialization. The static strings are key names and fixed values: Registration
 * puts the entered name and email under USER_FNAME and USER_EMAIL and reads a reply's status
 * through STATUS_CODE. Private fields start as "", while the public fields and the list start as
 * null.
 */
package com.renmelix.wordguess.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfoModel implements Serializable {


	//login data
	public static final String DATA_KEY = "userData";
	public static final String USERS_KEY = "users";
	/**
	 * STATUS_CODE is the key whose value Registration compares with "200". Registration reads
	 * STATUS_MESSAGE's value, "message", through an inline literal instead.
	 */
	public static final String STATUS_CODE = "status";
	public static final String STATUS_MESSAGE = "message";



	/**
	 * Profile key names. USER_FNAME and USER_EMAIL are the keys under which Registration puts the
	 * entered name and email in its sign-up request.
	 */
	public static final String USER_FB_ID = "facebookId";
	public static final String USER_TW_ID = "twitterId";
	public static final String USER_FNAME = "name";
	public static final String USER_PROFILEPIC = "profilePic";
	public static final String USER_NAME = "userName";
	public static final String USER_EMAIL = "email";
	public static final String USER_TYPE = "userType";
	public static final String USER_ID = "userId";

	public static final String USER_CREATETIME = "createTime";
	public static final String USER_SESSIONID = "sessionId";
	public static final String USER_POINTS = "points";
	public static final String USER_RANKING = "userRank";


	/**
	 * Possible values for a login type, one for each sign-in route.
	 */
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String LOGIN_TYPE_TWITTER = "twitter";
	public static final String LOGIN_TYPE_EMAIL = "email";

	public static final String NAME = "name";

	public static final String OWNER_ID = "ownerId";
	public static final String GAME_STATUS = "gameStatus";

	public static final String GAME_ID = "gameId";
	public static final String TYPE = "type";





	// model data
	public static final String emailLinkstatus="";
	public static final String twLinkStatus="";
	public static final String fbLinkStatus="";
	public static final String loginWay = "";

	/**
	 * Public and not initialised, so it is null until set, unlike the private string fields.
	 */
	public String xrayVision;
	public static final String XRAY_VISION = "xrayVision";
	//for Game
	public static final String DEVICE_TOKEN = "deviceToken";
	public static final String DEVICE_TYPE = "deviceType";

	/**
	 * Status values. A reply whose status equals SUCCESS_CODE counts as success in Registration,
	 * which spells the same "200" inline.
	 */
	public static final String SUCCESS_CODE = "200";
	public static final String ERROR_CODE = "202";

	/**
	 * Public like xrayVision, so it can be written directly as well as through setUserType, and it
	 * starts as null. It is separate from currentUserType; setting one leaves the other untouched.
	 */
	public String userType;

	private String statusCode = "";
	private String statusMessage = "";
	private String emaillinkstatus = "";
	private String twlinkstatus = "";
	private String fblinkstatus = "";
	private String loginway = "";
	private String userId = "";
	private String usreName = "";
	private String userProfilePicUrl = "";
	private String userEmail = "";
	private String userfbid = "";
	private String usertwid = "";
	private String userfname = "";
	private String usercreatetime = "";
	private String usersessionid = "";
	private String userpoints = "";
	private String gameStatus = "";
	private String name = "";
	
	private String loggedinUseracceptedRole = "";
	
	private String gameid = "";

	private String owenerid = "";
	
	/**
	 * One of four separate score fields, along with userpoints, describerPoints and guesserPoints.
	 * None is derived from another, and all are text, so arithmetic on them needs parsing first.
	 */
	private String points = "";
	
	private String describerPoints = "";
	

	private String guesserPoints = "";

	/**
	 * Left null until setList, so getList on a fresh instance returns null and callers must check
	 * before iterating. Its elements are themselves UserInfoModel, so serializing this object also
	 * serializes each element.
	 */
	private ArrayList<UserInfoModel> list;
	
	
	
	
	
	private String userRanking = "";
	
	public String getUserRanking() {
		return userRanking;
	}

	public void setUserRanking(String userRanking) {
		this.userRanking = userRanking;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getDescriberPoints() {
		return describerPoints;
	}

	public void setDescriberPoints(String describerPoints) {
		this.describerPoints = describerPoints;
	}

	public String getGuesserPoints() {
		return guesserPoints;
	}

	public void setGuesserPoints(String guesserPoints) {
		this.guesserPoints = guesserPoints;
	}

	public ArrayList<UserInfoModel> getList() {
		return list;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list are visible through
	 * getList.
	 */
	public void setList(ArrayList<UserInfoModel> list) {
		this.list = list;
	}

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getOwenerid() {
		return owenerid;
	}

	public void setOwenerid(String owenerid) {
		this.owenerid = owenerid;
	}

	public String getLoggedinUseracceptedRole() {
		return loggedinUseracceptedRole;
	}

	public void setLoggedinUseracceptedRole(String loggedinUseracceptedRole) {
		this.loggedinUseracceptedRole = loggedinUseracceptedRole;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getGameStatus() {
		return gameStatus;
	}

	public void setGameStatus(String gameStatus) {
		this.gameStatus = gameStatus;
	}

	
	
	public String getUserpoints() {
		return userpoints;
	}

	public void setUserpoints(String userpoints) {
		this.userpoints = userpoints;
	}

	public String getUserfbid() {
		return userfbid;
	}

	public void setUserfbid(String userfbid) {
		this.userfbid = userfbid;
	}

	public String getUsertwid() {
		return usertwid;
	}

	public void setUsertwid(String usertwid) {
		this.usertwid = usertwid;
	}

	public String getUserfname() {
		return userfname;
	}

	public void setUserfname(String userfname) {
		this.userfname = userfname;
	}

	public String getUsercreatetime() {
		return usercreatetime;
	}

	public void setUsercreatetime(String usercreatetime) {
		this.usercreatetime = usercreatetime;
	}

	public String getUsersessionid() {
		return usersessionid;
	}

	public void setUsersessionid(String usersessionid) {
		this.usersessionid = usersessionid;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsreName() {
		return usreName;
	}

	public void setUsreName(String usreName) {
		this.usreName = usreName;
	}

	public String getUserProfilePicUrl() {
		return userProfilePicUrl;
	}

	public void setUserProfilePicUrl(String userProfilePicUrl) {
		this.userProfilePicUrl = userProfilePicUrl;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getEmaillinkstatus() {
		return emaillinkstatus;
	}

	public void setEmaillinkstatus(String emaillinkstatus) {
		this.emaillinkstatus = emaillinkstatus;
	}

	public String getTwlinkstatus() {
		return twlinkstatus;
	}

	public void setTwlinkstatus(String twlinkstatus) {
		this.twlinkstatus = twlinkstatus;
	}

	public String getFblinkstatus() {
		return fblinkstatus;
	}

	public void setFblinkstatus(String fblinkstatus) {
		this.fblinkstatus = fblinkstatus;
	}

	public String getLoginway() {
		return loginway;
	}

	public void setLoginway(String loginway) {
		this.loginway = loginway;
	}

	public String getXrayVision() {
		return xrayVision;
	}

	public void setXrayVision(String xrayVision) {
		this.xrayVision = xrayVision;
	}

	/**
	 * Declared near the end but still set to "" at construction, like the other private fields.
	 */
	private String currentUserType="";

	public String getCurrentUserType() {
		return currentUserType;
	}

	public void setCurrentUserType(String currentUserType) {
		this.currentUserType = currentUserType;
	}
}
