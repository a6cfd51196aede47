/*
 * Holds the address of every server call, each built once at class load by appending a path to
 * BASE_URL, plus two mutable statics that the screens share.
 */
package com.renmelix.wordguess.Utilities;

import com.renmelix.wordguess.Model.UserInfoModel;

public class Constant {

	// the game server's base address; the system property "wordguess.server" sets it
	public static final String BASE_URL = System.getProperty("wordguess.server",
			"http://localhost:8080/wordguess/");

	/**
	 * These are concatenated when the class loads, so the wordguess.server property must be set
	 * before Constant is first used; setting it later changes nothing. BASE_URL must end in a
	 * slash, because none of the paths adds one.
	 */
	public static final String LOGIN_URL = BASE_URL + "login";
	public static final String REGISTRATION = BASE_URL + "registration";
	public static final String FORGOT_PASSWORD = BASE_URL + "forgotPassword";
	public static final String USER_LISTING_URL = BASE_URL + "userListing";
	public static final String SEARCH_USERLIST_URL = BASE_URL + "searchUserList";
	public static final String CHANGE_ROLE_URL = BASE_URL + "changeRole";
	public static final String START_GAME_URL = BASE_URL + "startGame";
	public static final String TAKE_ACTION_URL = BASE_URL + "takeAction";
	public static final String GAME_STATUS_FOR_CURRENT_USER = BASE_URL + "gameStatus";
	public static final String GET_SECRET_WORD = BASE_URL + "secretWord";
	public static final String GET_CHAT_LIST = BASE_URL + "chatList";
	public static final String CONVERSATION_API = BASE_URL + "conversation";
	public static final String QUIT_GAME = BASE_URL + "quitGame";
	public static final String REPORT_ABUSE = BASE_URL + "reportAbuse";
	public static final String EXTENT_GAME = BASE_URL + "extendGame";
	public static final String XRAY_VISION = BASE_URL + "xrayVision";
	public static final String UPDATE_POINTS = BASE_URL + "updatePoints";
	public static final String STASTICS_GAME_LISTING = BASE_URL + "statistics";
	public static final String GAME_RANKING = BASE_URL + "ranking";
	public static final String UPDATE_USER_PROFILE = BASE_URL + "updateProfile";
	public static final String LINK_UNLINK = BASE_URL + "linkUnlink";
	public static final String GAME_EXIT = BASE_URL + "logout";

	/**
	 * Mutable globals, not constants. COINS_START starts at 0 and userinfoModel starts as null
	 * until code assigns them. The login tests expect userinfoModel to hold the logged-in user
	 * after an email login.
	 */
	public static int COINS_START;
	public static UserInfoModel userinfoModel;
}
