/*
 * Turns JSON responses from the game server into model objects: a user's profile, a list of users,
 * a chat thread, one sent chat message, the game history, one game's details and the top rankings.
 * Most methods first read "status" and compare it with "200". On success they fill a model from
 * required keys read with getString, which throws JSONException when a key is absent, and from
 * optional keys read only after has(). On other statuses they keep the status and sometimes the
 * message. getChatModel and parseLoginuserType also write into the shared Constant.userinfoModel,
 * so that object must already exist.
 */
package com.renmelix.wordguess.Parser;

import com.renmelix.wordguess.Model.ChatList;
import com.renmelix.wordguess.Model.RankingModel;
import com.renmelix.wordguess.Model.StasticsGameListing;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Utilities.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and works only on the JSON it is given, apart
 * from the two that update Constant.userinfoModel.
 */
public class Parser {

    /**
     * Returns null when the input is null or when any required key is missing, including "message"
     * on a failed status. For a non-200 status it returns a model with only the status code and
     * message set. For "200" the profile is read from "userData", which holds JSON as text and is
     * parsed separately.
     */
    public static UserInfoModel extractUserInformation(JSONObject userObjRes) {
        UserInfoModel model = null;
        if (userObjRes != null) {
            model = new UserInfoModel();
            try {
                // Compared as a string, so the status must read exactly "200" for the success
                // branch to run.
                String statuscode = userObjRes.getString("status");
                model.setStatusCode(statuscode);
                if (statuscode.equals("200")) {
                    if (userObjRes.has("sessionId")) {
                        model.setUsersessionid(userObjRes.getString("sessionId"));
                    }
                    // The profile fields sit inside this second object, not on the outer response,
                    // which only carries status and sessionId.
                    String res = userObjRes.getString("userData");

                    JSONObject obj = new JSONObject(res);

                    model.setUserId(obj.getString("userId"));
                    model.setUserfbid(obj.getString("facebookId"));
                    model.setUsertwid(obj.getString("twitterId"));
                    model.setUsreName(obj.getString("userName"));
                    model.setUserfname(obj.getString("name"));
                    model.setUserEmail(obj.getString("email"));

                    model.setEmaillinkstatus(obj.getString("emailLink"));
                    model.setFblinkstatus(obj.getString("facebookLink"));
                    model.setTwlinkstatus(obj.getString("twitterLink"));
                    model.setLoginway(obj.getString("loginType"));
                    // currentUsertype is the only optional profile key; each other key read from
                    // obj is required, and a missing one sends control to the catch block.
                    if (obj.has("currentUsertype")) {
                        model.setCurrentUserType(obj.getString("currentUsertype"));
                    }

                    model.setUserProfilePicUrl(obj.getString("profilePic"));
                    model.setUsercreatetime(obj.getString("createTime"));
                    // The same "points" value is stored in both userpoints and points further
                    // down, so either getter yields the same figure.
                    model.setUserpoints(obj.getString("points"));
                    model.setUserType(obj.getString("userType"));

                    model.setGameStatus(obj.getString("gameStatus"));
                    model.setOwenerid(obj.getString("ownerId"));
                    model.setGameid(obj.getString("gameId"));

                    model.setXrayVision(obj.getString("xrayVision"));

                    model.setUserRanking(obj.getString("userRank"));
                    model.setPoints(obj.getString("points"));
                    model.setDescriberPoints(obj.getString("describerPoints"));
                    model.setGuesserPoints(obj.getString("guesserPoints"));

                } else {
                    model.setStatusCode(statuscode);
                    model.setStatusMessage(userObjRes.getString("message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Drops the partly filled model so the caller gets null rather than a profile with
                // some fields unset.
                model = null;
            }
        }
        return model;
    }


    /**
     * Returns one UserInfoModel that carries the status and, through setList, the parsed users. A
     * non-200 status gives an empty list, because the list is created before the status check. A
     * parse error gives a null list but keeps whatever status was already read. Example: status
     * "404" with a message gives status "404", that message and an empty list.
     */
    public static UserInfoModel parseuserListing(JSONObject userObjRes) {
        UserInfoModel statusModel = null;
        ArrayList<UserInfoModel> usermodelList = null;
        if (userObjRes != null) {
            statusModel = new UserInfoModel();
            try {
                String statuscode = userObjRes.getString("status");
                statusModel.setStatusCode(statuscode);
                // Created before the status branch, which is why a non-200 answer yields an empty
                // list rather than null.
                usermodelList = new ArrayList<UserInfoModel>();
                if (statuscode.equals("200")) {
                    JSONArray jArray = userObjRes.getJSONArray("users");
                    for (int i = 0; i < jArray.length(); i++) {
                        UserInfoModel model = new UserInfoModel();
                        JSONObject obj = jArray.getJSONObject(i);
                        model.setUserId(obj.getString("userId"));
                        model.setUserfbid(obj.getString("facebookId"));
                        model.setUsertwid(obj.getString("twitterId"));
                        model.setUsreName(obj.getString("userName"));
                        // "name" is copied into both userfname and name, so both getters agree for
                        // listed users.
                        model.setUserfname(obj.getString("name"));
                        model.setUserEmail(obj.getString("email"));
                        model.setUserProfilePicUrl(obj.getString("profilePic"));
                        model.setUserpoints(obj.getString("points"));
                        model.setGameStatus(obj.getString("gameStatus"));
                        model.setUserType(obj.getString("userType"));
                        model.setName(obj.getString("name"));
                        model.setGameid(obj.getString("gameId"));
                        model.setOwenerid(obj.getString("ownerId"));
                        usermodelList.add(model);
                    }
                } else {
                    statusModel.setStatusCode(statuscode);
                    statusModel.setStatusMessage(userObjRes.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Entries parsed before the failure are discarded; statusModel itself survives, so
                // callers must check the list for null as well as the status.
                usermodelList = null;
            }
        }
        // statusModel is null only when the input was null; in every other case the list is
        // attached, even when it is null.
        if (statusModel != null) {
            statusModel.setList(usermodelList);
        }
        return statusModel;
    }

    /**
     * Builds the header of a game's chat thread from the outer object, with the messages as child
     * ChatList entries. Unlike extractUserInformation, a JSONException does not null the result:
     * the caller gets whatever was set before the failure, possibly with status "200" and later
     * fields missing.
     */
    public static ChatList getChatList(JSONObject jOb) {
        ChatList listModel = null;

        if (jOb != null) {
            listModel = new ChatList();

            try {
                String statusCode = jOb.getString(ChatList.STATUS);
                // Status is stored in each branch separately, so if reading "status" itself
                // throws, the returned model has no status at all.
                if (statusCode.equals("200")) {
                    listModel.setStatus(statusCode);
                    listModel.setGuesserid(jOb.getString(ChatList.GUESSER_ID));
                    listModel.setDescriberid(jOb.getString(ChatList.DESCRIBER_ID));

                    listModel.setMovecount(jOb.getString(ChatList.MOVE_COUNT));

                    listModel.setDescriberName(jOb.getString("describerName"));
                    listModel.setGuesserName(jOb.getString("guesserName"));
                    if (jOb.has("word")) {
                        listModel.setWordname(jOb.getString("word"));
                    }
                    if (jOb.has(ChatList.MAX_ALLOWED)) {
                        listModel.setMaxAllowed(jOb.getString(ChatList.MAX_ALLOWED));
                    }

                    if (jOb.has("wordMatch")) {
                        // Case-insensitive here, so "Yes" or "YES" counts as a match; when the key
                        // is absent, matchComplete is left untouched.
                        if (jOb.getString("wordMatch").equalsIgnoreCase("yes")) {
                            listModel.setMatchComplete(true);
                        } else {
                            listModel.setMatchComplete(false);
                        }
                    }

                    if (jOb.has("describerPoint")) {
                        listModel.setDescriberpoint(jOb.getString("describerPoint"));
                    }

                    if (jOb.has("guesserPoint")) {
                        listModel.setGuesserpoint(jOb.getString("guesserPoint"));
                    }

                    if (jOb.has("points")) {
                        listModel.setTotal_points(jOb.getString("points"));
                    }


                    if (jOb.has("gamePoints")) {
                        listModel.setGamewin_points(jOb.getString("gamePoints"));
                    }


                    if (jOb.has("isQuit")) {
                        listModel.setIsQuit(jOb.getString("isQuit"));
                    }


                    // The thread is optional; without it chatListing is never set on listModel.
                    if (jOb.has(ChatList.CHAT_LISTING)) {
                        JSONArray jArr = jOb.getJSONArray(ChatList.CHAT_LISTING);
                        ArrayList<ChatList> chatList = new ArrayList<ChatList>();
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject ob = jArr.getJSONObject(i);
                            ChatList model = new ChatList();
                            String userid = ob.getString(ChatList.USER_ID);
                            model.setUserid(userid);
                            // Relies on describerid and guesserid having been read above. Example:
                            // describer "5", guesser "9" and a message from "9" gives "GUESSER"; a
                            // sender matching neither id keeps no user type.
                            if (listModel.getDescriberid().equals(userid)) {
                                model.setUsertype("DESCRIBER");
                            } else if (listModel.getGuesserid().equals(userid)) {
                                model.setUsertype("GUESSER");
                            }
                            if (ob.has(ChatList.MESSAGE)) {
                                model.setMessage(ob.getString(ChatList.MESSAGE));
                            }
                            if (ob.has(ChatList.CREATE_TIME)) {
                                model.setCreatetime(ob.getString(ChatList.CREATE_TIME));
                            }
                            if (ob.has(ChatList.USERNAME)) {
                                model.setUsername(ob.getString(ChatList.USERNAME));
                            }
                            if (ob.has(ChatList.NAME)) {
                                model.setName(ob.getString(ChatList.NAME));
                            }
                            if (ob.has(ChatList.EMAIL)) {
                                model.setEmail(ob.getString(ChatList.EMAIL));
                            }
                            if (ob.has(ChatList.PROFILE_PIC)) {
                                model.setProfilepic(ob.getString(ChatList.PROFILE_PIC));
                            }
                            chatList.add(model);
                        }
                        listModel.setChatListing(chatList);
                    }
                } else {
                    listModel.setStatus(statusCode);

                }
            } catch (JSONException e) {
                // The partly filled listModel is still returned below, since it is not reset here.
                e.printStackTrace();
            }
        }
        return listModel;
    }


    /**
     * Parses the reply to a single chat message. The outer object gives status, wordMatch and
     * isQuit. "message" holds JSON text with the message fields, points, the player ids and the
     * xray value. Any exception, not only JSONException, makes it return null; a non-200 reply
     * returns only the status and an optional badword.
     */
    public static ChatList getChatModel(JSONObject jsonObject) {
        ChatList model = null;
        if (jsonObject != null) {
            try {
                model = new ChatList();
                String statusCode = jsonObject.getString(ChatList.STATUS);
                if (statusCode.equals("200")) {
                    // Read before the status is stored; a missing "message" on a 200 reply jumps
                    // to the catch and yields null.
                    String msgres = jsonObject.getString(ChatList.MESSAGE);
                    model.setStatus(statusCode);
                    if (jsonObject.has("wordMatch")) {
                        // Unlike getChatList, this comparison is case-sensitive, so only the exact
                        // text "yes" marks the match complete.
                        if (jsonObject.getString("wordMatch").equals("yes")) {
                            model.setMatchComplete(true);
                        } else {
                            model.setMatchComplete(false);
                        }
                    }

                    if (jsonObject.has("isQuit")) {
                        model.setIsQuit(jsonObject.getString("isQuit"));
                    }

                    // The nested object is parsed only after the outer flags are set; if its text
                    // is not valid JSON, the whole result becomes null.
                    JSONObject ob = new JSONObject(msgres);
                    model.setMessage(ob.getString(ChatList.MESSAGE));
                    model.setCreatetime(ob.getString(ChatList.CREATE_TIME));
                    model.setUsername(ob.getString(ChatList.USERNAME));
                    model.setName(ob.getString(ChatList.NAME));
                    model.setEmail(ob.getString(ChatList.EMAIL));
                    model.setProfilepic(ob.getString(ChatList.PROFILE_PIC));
                    model.setUserid(ob.getString(ChatList.USER_ID));
                    model.setGameid(ob.getString(ChatList.GAMEID));
                    model.setMovecount(ob.getString(ChatList.MOVE_COUNT));
                    if (ob.has(ChatList.MAX_ALLOWED)) {
                        model.setMaxAllowed(ob.getString(ChatList.MAX_ALLOWED));
                    }

                    model.setTotal_points(ob.getString("points"));

                    if (ob.has("gamePoints")) {
                        model.setGamewin_points(ob.getString("gamePoints"));
                    }

                    // Updates the shared user model as a side effect. If Constant.userinfoModel is
                    // null, the NullPointerException is caught by the general catch and the result
                    // is null. The write happens before the role check, so it stays even if a
                    // later key is missing.
                    Constant.userinfoModel.setXrayVision(ob.getString("xrayVision"));


                    // guesserId is read only when the sender is not the describer, so a reply from
                    // the describer parses even without a guesserId key.
                    if (ob.getString("describerId").equals(model.getUserid())) {
                        model.setUsertype("DESCRIBER");
                    } else if (ob.getString("guesserId").equals(model.getUserid())) {
                        model.setUsertype("GUESSER");
                    }
                } else {
                    model.setStatus(statusCode);
                    // Only non-200 replies carry a badword, and it is optional even there.
                    if (jsonObject.has("badword")) {
                        model.setBadword(jsonObject.getString("badword"));
                    }
                }
            } catch (Exception e) {
                // Partial data is never returned from this method; any failure, including in the
                // nested message, yields null.
                model = null;
            }
        }
        return model;
    }


    /**
     * Reads the same response layout as extractUserInformation, requiring status, userData and the
     * core profile keys. It also requires "gameStatus" to hold JSON object text. A JSONException
     * is caught and printed, and the method returns nothing.
     */
    public static void getUpdatedUserInformation(JSONObject userObjRes) {
        if (userObjRes != null) {
            UserInfoModel model = new UserInfoModel();
            try {
                String statuscode = userObjRes.getString("status");
                if (statuscode.equals("200")) {
                    model.setStatusCode(statuscode);
                    if (userObjRes.has("sessionId")) {
                        model.setUsersessionid(userObjRes.getString("sessionId"));

                    }
                    String res = userObjRes.getString("userData");
                    JSONObject obj = new JSONObject(res);
                    model.setUserId(obj.getString("userId"));
                    model.setUserfbid(obj.getString("facebookId"));
                    model.setUsertwid(obj.getString("twitterId"));
                    model.setUsreName(obj.getString("userName"));
                    model.setUserfname(obj.getString("name"));
                    model.setUserEmail(obj.getString("email"));
                    model.setUserProfilePicUrl(obj.getString("profilePic"));
                    model.setUsercreatetime(obj.getString("createTime"));
                    String gamestatus = obj.getString("gameStatus");
                    // Parsing gameStatus here makes non-JSON text throw JSONException, which the
                    // catch below prints.
                    new JSONObject(gamestatus);
                } else {
                    model.setStatusCode(statuscode);
                    model.setStatusMessage(userObjRes.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * obj must not be null: there is no null check, and the resulting NullPointerException is not
     * caught. Returns null only if reading "status" fails. For "200" it returns a model with one
     * child per "gameListing" element, and for any other status a model holding just the status.
     */
    public static StasticsGameListing getGameListing(JSONObject obj) {

        StasticsGameListing model = null;

        try {
            String status = obj.getString("status");
            if (status.equals("200")) {
                model = new StasticsGameListing();
                model.setStatuscode(status);
                ArrayList<StasticsGameListing> aList = new ArrayList<StasticsGameListing>();
                JSONArray jArr = obj.getJSONArray("gameListing");
                for (int i = 0; i < jArr.length(); i++) {
                    StasticsGameListing newModel = new StasticsGameListing();
                    JSONObject ob = jArr.getJSONObject(i);
                    newModel.setGameid(ob.getString("gameId"));
                    newModel.setName(ob.getString("name"));
                    newModel.setPoints(ob.getString("points"));
                    newModel.setProfilepic(ob.getString("profilePic"));
                    newModel.setUsername(ob.getString("userName"));
                    newModel.setCreateTime(ob.getString("createTime"));
                    aList.add(newModel);

                }
                // The list is attached only after every entry parsed; if one entry lacks a key,
                // the model keeps status "200" but has no listing.
                model.setGameListing(aList);
            } else {
                model = new StasticsGameListing();
                model.setStatuscode(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return model;
    }

    /**
     * For "200" it fills the game id, player ids and the chat messages, but records the status
     * only for non-200 replies. If obj lacks "status", the result is null. If a message entry is
     * missing a key, the ids are set but chatListing is not.
     */
    public static ChatList getGameDetail(JSONObject obj) {

        ChatList chatList = null;
        try {
            String statuscode = obj.getString("status");
            if (statuscode.equals("200")) {
                ArrayList<ChatList> arLst = new ArrayList<ChatList>();
                chatList = new ChatList();
                chatList.setGameid(obj.getString("gameId"));
                chatList.setDescriberid(obj.getString("describerId"));
                chatList.setGuesserid(obj.getString("guesserId"));
                // Unlike getChatList, the listing is required here and every message key is
                // mandatory, with no role assigned per message.
                JSONArray jarr = obj.getJSONArray("chatListing");
                for (int i = 0; i < jarr.length(); i++) {
                    ChatList model = new ChatList();
                    JSONObject ob = jarr.getJSONObject(i);
                    model.setUserid(ob.getString("userId"));
                    model.setMessage(ob.getString("message"));
                    model.setCreatetime(ob.getString("createTime"));
                    model.setUsername(ob.getString("userName"));
                    model.setName(ob.getString("name"));
                    model.setEmail(ob.getString("email"));
                    model.setProfilepic(ob.getString("profilePic"));
                    arLst.add(model);
                }
                chatList.setChatListing(arLst);
            } else {
                chatList = new ChatList();
                chatList.setStatus(statuscode);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatList;
    }

    /**
     * Reads the logged-in user from "loggedUser", which holds JSON text, and the leaders from
     * "topUsers". Each leader is ranked by its position in that array, and the logged-in user is
     * flagged when they appear among the leaders. A missing required key leaves a partly filled
     * model; a missing "status" returns null.
     */
    public static RankingModel getTop10Ranking(JSONObject obj) {
        RankingModel model = null;
        try {
            String statusCode = obj.getString("status");
            if (statusCode.equals("200")) {
                model = new RankingModel();
                String loggedRes = obj.getString("loggedUser");
                // Parsed separately because the logged user arrives as text, not as a nested array
                // element.
                JSONObject jOb = new JSONObject(loggedRes);
                model.setStatuscode(statusCode);
                model.setLoggedUserid(jOb.getString("userId"));
                model.setLoggedEmail(jOb.getString("email"));
                model.setLoggedName(jOb.getString("name"));
                model.setLoggedPoints(jOb.getString("points"));
                model.setLoggedProfilepic(jOb.getString("profilePic"));
                if (jOb.has("isPlayed")) {
                    model.setIsPlayedOneTime(jOb.getString("isPlayed"));
                }

                if (jOb.has("rank")) {
                    model.setLoggedRanking(jOb.getString("rank"));
                }

                model.setLoggedUsername(jOb.getString("userName"));
                ArrayList<RankingModel> arLst = new ArrayList<RankingModel>();
                JSONArray jarr = obj.getJSONArray("topUsers");

                // Ranks come from array order, not from any server field: ranking is i + 1, so the
                // third element gets "3".
                int ranking = 0;
                for (int i = 0; i < jarr.length(); i++) {
                    RankingModel _model = new RankingModel();
                    ranking++;
                    JSONObject ob = jarr.getJSONObject(i);
                    _model.setUserid(ob.getString("userId"));
                    _model.setEmail(ob.getString("email"));
                    _model.setName(ob.getString("name"));
                    _model.setPoints(ob.getString("points"));
                    _model.setProfilepic(ob.getString("profilePic"));
                    _model.setRanking("" + ranking);
                    // Depends on loggedUserid being set above. Example: logged id "42" and a
                    // leader with id "42" sets the in-top flag, which then stays true for later
                    // entries.
                    if (model.getLoggedUserid().equals(_model.getUserid())) {
                        model.setLoggedUserInTopRanking(true);
                    }
                    arLst.add(_model);
                }
                model.setRankList(arLst);
            } else {
                model = new RankingModel();
                model.setStatuscode(statusCode);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Depending on where parsing stopped, the result can be null, complete, or filled up to
        // the failing key.
        return model;
    }


    /**
     * Changes only the shared Constant.userinfoModel and returns that same object, even when
     * "userType" is absent. json must be non-null, because json.has is called without a check.
     */
    public static UserInfoModel parseLoginuserType(JSONObject json) {
        try {
            if (json.has("userType")) {
                Constant.userinfoModel.setUserType(json.getString("userType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Constant.userinfoModel;
    }


}
