// Stand-in for the Facebook SDK's GraphObject: the JSON a stand-in Request answers with.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
