package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK's Graph API answer (a server that can't be had here): a graph
 * object, or an error message in its place.
 */
public class Response {

	private final GraphObject graphObject;
	private final String error;

	Response(GraphObject graphObject, String error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/**
	 * Gives a String here, while the SDK's getError gives a FacebookRequestError.
	 */
	public String getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return error != null ? "error: " + error : graphObject.getInnerJSONObject().toString();
	}
}
