package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service that can't be had here). Opening it,
 * or asking it for permissions, starts a sign-in screen for result; the answer that comes back
 * through onActivityResult moves it on and tells its callbacks, in the order added.
 */
public class Session {

	private static final String SIGN_IN = "com.facebook.stub.SIGN_IN";
	private static final int REQUEST_CODE = 0xfb;
	private static Session activeSession;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private List<String> asked;
	private SessionState state = SessionState.CREATED;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		tell(SessionState.OPENING, null);
		signIn(request.activity, permissions);
	}

	/**
	 * Has no check that the session is open; the SDK's session throws
	 * UnsupportedOperationException when permissions are requested before it opens.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		asked = request.permissions;
		signIn(request.activity, asked);
	}

	private void signIn(Activity activity, List<String> scope) {
		Intent intent = new Intent(SIGN_IN);
		intent.putExtra("app_id", applicationId);
		intent.putExtra("permissions", scope.toString());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		if (state == SessionState.OPENING) {
			if (resultCode == Activity.RESULT_OK) {
				tell(SessionState.OPENED, null);
			} else {
				tell(SessionState.CLOSED_LOGIN_FAILED, new Exception("sign-in cancelled"));
			}
		} else if (resultCode == Activity.RESULT_OK) {
			permissions.addAll(asked);
			tell(SessionState.OPENED_TOKEN_UPDATED, null);
		} else {
			tell(state, new Exception("permissions not granted"));
		}
		return true;
	}

	private void tell(SessionState state, Exception exception) {
		this.state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
	}

	public static class Builder {

		private String applicationId;

		/**
		 * The context is ignored in this stub; the SDK's builder keeps it for the session it
		 * builds.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {

		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public void setCallback(StatusCallback callback) {
			this.callback = callback;
		}
	}

	public static class NewPermissionsRequest {

		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
