/*
 * Describes one played game: its id, the other player's name, username and picture, the points,
 * and the time. In gameListing it can also hold the whole reply as a list of the same type, so one
 * object serves as both the container and its entries.
 */
package com.renmelix.wordguess.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One game the user played, and the list of them the server returns. Serializable, so that it
 * can travel in a Bundle to GameDetail. String fields start as "".
 */
public class StasticsGameListing implements Serializable {

	private String statuscode = "", gameid = "", name = "", points = "", profilepic = "",
			username = "", createTime = "";
	/**
	 * Starts as null, not as an empty list. ArrayList and its elements are both Serializable, so
	 * the list goes along when the object is put in a Bundle.
	 */
	private ArrayList<StasticsGameListing> gameListing;

	public String getStatuscode() {
		return statuscode;
	}

	public void setStatuscode(String statuscode) {
		this.statuscode = statuscode;
	}

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getProfilepic() {
		return profilepic;
	}

	public void setProfilepic(String profilepic) {
		this.profilepic = profilepic;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public ArrayList<StasticsGameListing> getGameListing() {
		return gameListing;
	}

	public void setGameListing(ArrayList<StasticsGameListing> gameListing) {
		this.gameListing = gameListing;
	}
}
