/*
 * Robolectric tests that start Dn as an activity and drive it the way the engine does, through the
 * static Dn.callJava with a command name followed by JSON arguments, then check views, dialogs,
 * started intents and logs. Each test builds a fresh activity in start and idles the main looper,
 * so posted work such as the banner's load report has already run. The layout checks rely on the
 * order of the content view's children: engine view, bottom banner area, icon strip holder, top
 * banner area.
 */
package jp.ks.dn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.appvador.ad.AdResult;
import com.appvador.ad.AdView;

import net.nend.android.NendAdView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Start-up, the ad overlays, dialogs, links, analytics and the leaderboard, through callJava. */
@RunWith(RobolectricTestRunner.class)
public class DnTest {

	private Dn dn;
	/**
	 * The activity's android.R.id.content, whose children the helpers index into.
	 */
	private ViewGroup content;

	@Before
	public void start() {
		dn = Robolectric.buildActivity(Dn.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		content = (ViewGroup) dn.findViewById(android.R.id.content);
	}

	/**
	 * Casts without checks, so an index that reaches a plain view throws ClassCastException and
	 * the test fails there.
	 */
	private static ViewGroup child(View group, int i) {
		return (ViewGroup) ((ViewGroup) group).getChildAt(i);
	}

	/**
	 * The icon strip is the first child of the holder that is the content view's third child.
	 */
	private ViewGroup strip() {
		return child(child(content, 2), 0);
	}

	/**
	 * Pops the next intent from the shadow's started-activity queue, so each call consumes one
	 * intent; with none started it throws NullPointerException.
	 */
	private String startedUri() {
		return shadowOf(dn).getNextStartedActivity().getDataString();
	}

	@Test
	public void startLaysOutEngineViewBannersAndHiddenIconStrip() {
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The bottom area starts 100 px down and is 1080 high, and the nend banner's bottom of
		// 1080 (relative to the area) puts it flush with the area's bottom edge.
		ViewGroup bottomArea = child(child(content, 1), 0);
		assertEquals(720, bottomArea.getWidth());
		assertEquals(1080, bottomArea.getHeight());
		assertEquals(100, bottomArea.getTop());
		assertTrue(bottomArea.getChildAt(0) instanceof NendAdView);
		assertEquals(1080, bottomArea.getChildAt(0).getBottom());

		// The 504x168 strip sits at the holder's origin and starts hidden until setNendIconVisible
		// asks for it.
		assertEquals(504, strip().getWidth());
		assertEquals(168, strip().getHeight());
		assertEquals(0, strip().getLeft());
		assertEquals(0, strip().getTop());
		assertEquals(View.INVISIBLE, strip().getVisibility());

		// The top area also starts 100 px down, with the AppVador banner at its very top.
		ViewGroup topArea = child(child(content, 3), 0);
		assertEquals(100, topArea.getTop());
		assertTrue(topArea.getChildAt(0) instanceof AdView);
		assertEquals(0, topArea.getChildAt(0).getTop());
	}

	@Test
	public void iconStripShowsAndResumesOnlyForTrue() {
		// The first icon is kept to prove that showing the strip replaces its children rather than
		// reusing them.
		View icon = strip().getChildAt(0);
		Dn.callJava("setNendIconVisible{\"flag\":\"TRUE\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, strip().getVisibility());
		assertEquals(3, strip().getChildCount());
		assertNotSame(icon, strip().getChildAt(0));

		// Only the exact text TRUE shows the strip; "1" hides it, and the check runs without
		// idling, so hiding takes effect at once.
		Dn.callJava("setNendIconVisible{\"flag\":\"1\"}");
		assertEquals(View.INVISIBLE, strip().getVisibility());
	}

	@Test
	public void iconStripMovesIntoGameArea() {
		// x 108 centres the 504-wide strip in the 720 width: (720 - 504) / 2 = 108.
		Dn.callJava("setNendIconPosY{\"posY\":\"100\"}");
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) strip().getLayoutParams();
		assertEquals(108, lp.x);
		assertEquals(212, lp.y);
		assertEquals(504, lp.width);
	}

	@Test
	public void iconStripTakesOpacity() {
		Dn.callJava("setNendIconOpacity{\"opacity\":\"0.5\"}");
		// A zero tolerance works because 0.5 is exact as a float.
		assertEquals(0.5f, strip().getAlpha(), 0f);
	}

	@Test
	public void bannerWithoutAdIsStoppedAndRemoved() {
		// This is the top banner; failing to get an ad must both detach it from its area and set
		// it to GONE.
		View banner = child(child(content, 3), 0).getChildAt(0);
		// Called directly, as the ad listener would be called.
		dn.failedToReceiveAd(new AdResult());
		assertNull(banner.getParent());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void unknownCommandIsLoggedAndReturnsEmpty() {
		// An unknown command answers the empty string and logs the whole command line under the
		// Cocos2dxActivity tag.
		assertEquals("", Dn.callJava("noSuchCommand{}"));
		assertEquals("not found command!!!! noSuchCommand{}",
				ShadowLog.getLogsForTag("Cocos2dxActivity").get(0).msg);
	}

	@Test
	public void artistDialogYesOpensStoreAndNoOpensNothing() {
		Dn.callJava("openArtistYesNoDialog{}");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog texts come from Dn's string resources, looked up through getRString.
		assertEquals(dn.getRString("GoArtistGameTitle"), shadowOf(dialog).getTitle());
		assertEquals(dn.getRString("GoArtistGameMsg"), shadowOf(dialog).getMessage());
		assertEquals(dn.getRString("GoArtistGameNo"),
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The click's work runs through the main looper, hence the idle before the started intent
		// is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pub:Example+Developer", startedUri());

		Dn.callJava("openArtistYesNoDialog{}");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// No dismisses the dialog and starts nothing, so the queue of started intents stays empty.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(dn).getNextStartedActivity());
	}

	@Test
	public void storeLinksOpenPublisherSearchAndReviewPage() {
		Dn.callJava("launchArtist{}");
		assertEquals("market://search?q=pub:Example+Developer", startedUri());
		Dn.callJava("openReviewDialog{}");
		// openReviewDialog starts the app's store page directly here, with no click needed.
		assertEquals("market://details?id=jp.ks.dn", startedUri());
	}

	@Test
	public void launchUrlOpensUrlAndGivesOk() {
		Dn.callJava("launchUrl{\"url\":\"https://example.com/a\"}");
		assertEquals("https://example.com/a", startedUri());
		// getResult reports the last launchUrl: 1 when the view was started.
		assertEquals("1", Dn.callJava("getResult{}"));
	}

	@Test
	public void launchUrlGivesErrorWithoutHandlerOrUrl() {
		// A missing url argument gives -2.
		Dn.callJava("launchUrl{}");
		assertEquals("-2", Dn.callJava("getResult{}"));

		Dn.callJava("launchUrl{\"url\":\"https://example.com/a\"}");
		// With checkActivities(true), Robolectric throws when no activity resolves an intent, and
		// nothing here resolves the https url, so the second launch fails with -2.
		shadowOf(dn.getApplication()).checkActivities(true);
		Dn.callJava("launchUrl{\"url\":\"https://example.com/b\"}");
		assertEquals("-2", Dn.callJava("getResult{}"));
	}

	@Test
	public void tweetTextIsUrlEncoded() {
		Dn.callJava("openTweetDialog{\"tweet\":\"hi #game\"}");
		// The space becomes %20 and # becomes %23 in the intent's url.
		assertEquals("https://twitter.com/intent/tweet?text=hi%20%23game", startedUri());
	}

	@Test
	public void okDialogShowsTitleAndMessage() {
		Dn.callJava("openOkDialog{\"title\":\"Saved\",\"msg\":\"Your score is kept.\"}");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Saved", shadowOf(dialog).getTitle());
		assertEquals("Your score is kept.", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void sceneSendsOneScreenViewHit() {
		// One scene change must send exactly one screen-view hit, with the scene name under &cd
		// and the hit type appview.
		Dn.dispatchScene("Title");
		assertEquals(1, ShadowLog.getLogsForTag("EasyTracker").size());
		assertEquals("hit {&cd=Title, &t=appview}",
				ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
	}

	@Test
	public void leaderboardShowsOnlyItsOwnScores() {
		// Scores go to two boards; the third GFRanking log entry is the board that was shown, and
		// it lists only stage1's 120.
		Dn.callJava("sendScoreToLeaderbord{\"lbid\":\"stage1\",\"score\":\"120\"}");
		Dn.callJava("sendScoreToLeaderbord{\"lbid\":\"stage2\",\"score\":\"80\"}");
		Dn.callJava("showLeaderbord{\"lbid\":\"stage1\"}");
		assertEquals("board stage1: [120]", ShadowLog.getLogsForTag("GFRanking").get(2).msg);
	}
}
