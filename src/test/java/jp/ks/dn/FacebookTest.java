/*
 * Tests Dn's Facebook commands: sign-in screens are answered by feeding a result back to the
 * activity, and posts and likes are read from the static feed and likes of Request.
 * getFacebookResult answers 0 while a job is pending, 1 on success, -1 when the page is not liked
 * and -2 on error. A request answers an error if it is made on the main thread, so Dn runs it on
 * another thread and the tests poll for its result.
 */
package jp.ks.dn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The Facebook jobs, with the sign-in screens answered as the user would. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private Dn dn;

	@Before
	public void start() {
		dn = Robolectric.buildActivity(Dn.class).setup().get();
		// Session and feed are static and would otherwise carry over from one test to the next.
		Session.setActiveSession(null);
		Request.feed.clear();
	}

	/**
	 * Answers the latest screen started for a result; with no such screen, screen is null and the
	 * call throws.
	 */
	private void signIn(int resultCode) {
		IntentForResult screen = shadowOf(dn).getNextStartedActivityForResult();
		shadowOf(dn).receiveResult(screen.intent, resultCode, null);
	}

	/** The result once the request, which runs on a thread of its own, has answered. */
	private static String resultWhenDone() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, then returns whatever is there,
		// which may still be 0.
		for (int i = 0; i < 500 && Dn.callJava("getFacebookResult{}").equals("0"); i++) {
			Thread.sleep(10);
		}
		return Dn.callJava("getFacebookResult{}");
	}

	@Test
	public void postSignsInAsksToPublishThenPosts() throws Exception {
		// Two screens come in turn, the read sign-in and then the publish-permission request; the
		// result stays 0 until both are answered.
		Dn.callJava("postFacebookMsg{\"msg\":\"I scored 120\"}");
		assertEquals("0", Dn.callJava("getFacebookResult{}"));
		signIn(Activity.RESULT_OK);
		assertEquals("0", Dn.callJava("getFacebookResult{}"));
		signIn(Activity.RESULT_OK);
		assertEquals("1", resultWhenDone());
		// Each post is its params: the message, plus link and name taken from Dn's resources.
		Bundle post = Request.feed.get(0);
		assertEquals("I scored 120", post.getString("message"));
		assertEquals(dn.getRString("facebook_page_url"), post.getString("link"));
		assertEquals(dn.getRString("facebook_display_name"), post.getString("name"));

		// With the session open and publish permission granted, the second post opens no screen
		// and goes straight to the feed.
		Dn.callJava("postFacebookMsg{\"msg\":\"again\"}");
		assertNull(shadowOf(dn).getNextStartedActivityForResult());
		assertEquals("1", resultWhenDone());
		assertEquals(2, Request.feed.size());
	}

	@Test
	public void cancelledSignInEndsPostInError() {
		Dn.callJava("postFacebookMsg{\"msg\":\"I scored 120\"}");
		// Cancelling the first screen gives -2 at once, without polling, and posts nothing.
		signIn(Activity.RESULT_CANCELED);
		assertEquals("-2", Dn.callJava("getFacebookResult{}"));
		assertEquals(0, Request.feed.size());
	}

	@Test
	public void pageLikeTellsLikedFromNotLiked() throws Exception {
		// The page is not among the likes, so the answer is -1.
		Dn.callJava("sendFacebookPageLike{}");
		signIn(Activity.RESULT_OK);
		assertEquals("-1", resultWhenDone());

		// The check looks up the page id from the resources; once that id is in likes the answer
		// is 1, and no new sign-in is needed.
		Request.likes.add(dn.getRString("facebook_page_id"));
		Dn.callJava("sendFacebookPageLike{}");
		assertEquals("1", resultWhenDone());
		Request.likes.clear();

		// Dropping the session forces a fresh sign-in, and cancelling it gives -2.
		Session.setActiveSession(null);
		Dn.callJava("sendFacebookPageLike{}");
		signIn(Activity.RESULT_CANCELED);
		assertEquals("-2", Dn.callJava("getFacebookResult{}"));
	}

	@Test
	public void pageOpensInFacebookAppElseInBrowser() {
		String pageUrl = dn.getRString("facebook_page_url");
		Dn.callJava("launchFacebookPage{}");
		assertEquals("fb://profile/" + dn.getRString("facebook_page_id"),
				shadowOf(dn).getNextStartedActivity().getDataString());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(dn.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)), browser);
		shadowOf(dn.getApplication()).checkActivities(true);
		Dn.callJava("launchFacebookPage{}");
		assertEquals(pageUrl, shadowOf(dn).getNextStartedActivity().getDataString());
	}
}
