package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's graph object (a server that can't be had here): a JSON answer.
 */
public class GraphObject {

	private final JSONObject json;

	/**
	 * A class in this stub; the SDK's GraphObject is an interface.
	 */
	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
