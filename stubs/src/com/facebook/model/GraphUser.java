// Stand-in for the Facebook SDK's GraphUser: the signed-in account as the me-request answers it.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}

	public String getUsername() {
		return (String) getProperty("username");
	}
}
