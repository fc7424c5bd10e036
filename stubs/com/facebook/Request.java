package com.facebook;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request (a server that can't be had here). The graph
 * is kept in memory: POST me/feed keeps the post and answers its new id; GET me/likes/{id}
 * answers the pages of that id among the user's likes. A request without an open session, or to
 * any other path, answers an error, as does one made on the main thread, where the platform bars
 * the network.
 */
public class Request {

	/** The posts made, each its params. */
	public static final List<Bundle> feed = new ArrayList<Bundle>();
	/** The ids of the pages that the signed-in user likes. */
	public static final Set<String> likes = new HashSet<String>();

	private static final String LIKES = "me/likes/";

	private final Session session;
	private final String graphPath;
	private final Bundle params;
	private final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle params, HttpMethod method,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.params = params;
		this.method = method;
		this.callback = callback;
	}

	/**
	 * Returns nothing in this stub, unlike the SDK's method, which also returns the list of
	 * responses.
	 */
	public static void executeBatchAndWait(List<Request> requests) {
		for (Request request : requests) {
			request.callback.onCompleted(request.execute());
		}
	}

	private Response execute() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return new Response(null, "NetworkOnMainThreadException");
		}
		if (session == null || !session.isOpened()) {
			return new Response(null, "no open session");
		}
		if (method == HttpMethod.POST && graphPath.equals("me/feed")) {
			feed.add(params);
			return answer("id", "post_" + feed.size());
		}
		if (method == HttpMethod.GET && graphPath.startsWith(LIKES)) {
			String id = graphPath.substring(LIKES.length());
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			if (likes.contains(id)) {
				data.add(Collections.singletonMap("id", id));
			}
			return answer("data", data);
		}
		return new Response(null, "unknown request " + method + " " + graphPath);
	}

	private static Response answer(String name, Object value) {
		return new Response(new GraphObject(new JSONObject(Collections.singletonMap(name, value))),
				null);
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
