/*
 * Runs a cocos2d-x game activity, lays ad views over the game, and gives the native game a
 * string-command bridge to platform features. `init` stacks three overlays on the content
 * FrameLayout: a bottom nend banner, a hidden nend icon strip and a top AppVador banner. Each
 * overlay is sized to a 320x480 game area scaled to fit the display. `callJava` parses
 * "name{json}" commands and dispatches them through the static `me` instance, so `onCreate` must
 * run before any command arrives. Asynchronous work (URL launches, the Facebook post and
 * like-check flows) writes a code from `Result` into the static `result`, which the game polls
 * through `callJava`. Local notifications are scheduled with AlarmManager, one PendingIntent per
 * tag.
 */
package jp.ks.dn;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.appvador.ad.AdListener;
import com.appvador.ad.AdResult;
import com.appvador.ad.AdView;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

import net.nend.android.NendAdIconLayout;
import net.nend.android.NendAdIconLoader;
import net.nend.android.NendAdIconView;
import net.nend.android.NendAdView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements AdListener so the AppVador banner reports load success or failure back to this
 * activity.
 */
public class Dn extends Cocos2dxActivity implements AdListener {

	static {
		// Runs when the class is initialised, before onCreate, so the native game code is present
		// before the GL view is created.
		System.loadLibrary("cocos2dcpp");
	}

	/**
	 * getSimpleName of the base class, so every log line here is tagged "Cocos2dxActivity".
	 */
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();

	// 実体
	private static Dn me = null;

	// 広告
	private AdView adView;
	/**
	 * Keeps the centred wrapper built first in init, the one holding the bottom nend banner.
	 */
	private LinearLayout adWrapLayout;


	// nendアイコン広告
	private static NendAdIconLayout nendIconLayout = null;
	/**
	 * Static count of icons nend has delivered; setNendIconVisible only calls pause or resume once
	 * this is at least 1.
	 */
	private static int nendIconLoadedCnt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static handle used by callJava, dispatchScene and the Facebook and dialog code; bridge
		// commands that arrive before this assignment would dereference null.
		me = this;
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// TestCpp should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;

	}

	/**
	 * Resolves a string resource by its name at runtime; an unknown name gives identifier 0, and
	 * getString then throws Resources.NotFoundException.
	 */
	public String getRString(String name) {

		// R.stringsにある、constant_key値を
		// Stringに変換する
		return getResources().getString(
				getResources().getIdentifier(name, "string", getPackageName()));
	}

	public int getRInteger(String name) {

		// R.stringsにある、constant_key値を
		// Stringに変換してからIntに変換する
		String s = getResources().getString(
				getResources().getIdentifier(name, "string", getPackageName()));
		// The resource text must be a plain decimal integer, or NumberFormatException is thrown.
		return Integer.parseInt(s);
	}

	/**
	 * Adds three overlays in this order: bottom banner, icon strip, top banner. Later views in the
	 * FrameLayout draw above earlier ones.
	 */
	@Override
	public void init() {
		super.init();

		{
			// 画面サイズを取得
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int dw = disp.getWidth();
			int dh = disp.getHeight();

			// ゲーム画面サイズ計算

			// 拡大率を計算
			float ws = dw / 320.0f;
			float hs = dh / 480.0f;

			// 正しい幅、小さいほうにあわせる
			float csize = 0;
			// The smaller ratio keeps the whole 320x480 area on screen. For a 720x1280 display,
			// ws=2.25 and hs=2.67, so csize=2.25.
			if (ws < hs) {
				csize = ws;
			} else {
				csize = hs;
			}

			// ゲーム画面サイズ
			int w = (int) (320.0f * csize);
			// With csize 2.25 this gives a 720x1080 game area. The centred wrapper places it in
			// the middle, so BOTTOM gravity below puts the banner at the bottom of the game area
			// rather than of the screen.
			int h = (int) (480.0f * csize);

			// ADのりしろをつくる。
			// FrameLayoutを取得
			FrameLayout framelayout = (FrameLayout) findViewById(android.R.id.content);

			// ADのりしろ
			LinearLayout adWrapLayout = new LinearLayout(this);
			adWrapLayout.setGravity(Gravity.CENTER); // センター配置
			// The field keeps this bottom banner wrapper.
			this.adWrapLayout = adWrapLayout;

			// AD表示用LinearLayout
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER); // 中央 & 下
			// The init of the whole activity throws if either resource is missing or the spot id
			// is not an integer.
			String adKey = getRString("nend_api_key"); // nendのID,KEYでAD表示
			int adSpot = getRInteger("nend_spot_id");
			NendAdView nendAdView = new NendAdView(getApplicationContext(),
					adSpot, adKey);
			linearLayout.addView(nendAdView, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The banner is already attached to its layout when loading starts.
			nendAdView.loadAd();

			// のりしろに貼る
			adWrapLayout.addView(linearLayout, new LayoutParams(w, h));

			// FrameLayoutに貼る
			framelayout.addView(adWrapLayout, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		{
			// FrameLayoutを取得
			FrameLayout framelayout = (FrameLayout) findViewById(android.R.id.content);

			// ADのりしろ
			AbsoluteLayout adWrapLayout = new AbsoluteLayout(this);

			// FrameLayoutに貼る
			framelayout.addView(adWrapLayout);

			int iw, ih;
			int ix, iy;

			// nendアイコン広告

			// 画面サイズを取得
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int dw = disp.getWidth();
			int dh = disp.getHeight();

			// ゲーム画面サイズ計算

			// 拡大率を計算
			float ws = dw / 320.0f;
			float hs = dh / 480.0f;

			// 正しい幅、小さいほうにあわせる
			float csize = 0;
			if (ws < hs) {
				csize = ws;
			} else {
				csize = hs;
			}

			// The icon strip uses its own key and spot resources, separate from the banner's.
			String adKey = getRString("nend_api_key_icon"); // nendのID,KEYでAD表示
			int adSpot = getRInteger("nend_spot_id_icon");

			// NendAdIconLayoutの作成
			NendAdIconLayout nendIconLayout = new NendAdIconLayout(
					getApplicationContext(), adSpot, adKey,
					3);

			// Each received icon bumps the shared counter that guards pause and resume in
			// setNendIconVisible.
			nendIconLayout
					.setOnReceiveLisner(new NendAdIconLoader.OnReceiveListner() {

						@Override
						public void onReceiveAd(NendAdIconView adView) {
							nendIconLoadedCnt += 1;
						}
					});

			// サイズ
			iw = (int) (75 * csize) * 3;
			ih = (int) (75 * csize);

			{
				// Starts at the top-left of the absolute layout; setNendIconPosY later moves it
				// using the same size formula.
				ix = 0;
				iy = 0;
				adWrapLayout.addView(nendIconLayout,
						new AbsoluteLayout.LayoutParams(iw, ih, ix, iy));
			}
			nendIconLayout.loadAd();

			// Published to the static field only here, so the setNendIcon methods require init to
			// have completed.
			Dn.nendIconLayout = nendIconLayout;

			// Starts hidden until the game asks to show it. pause is skipped unless an icon has
			// already arrived when the posted runnable runs.
			setNendIconVisible(false);
		}

		// AppVador

		// アプリIDを指定
		String adId = getRString("app_vador_banner_id");
		adView = new AdView(this, adId, false);
		// The listener is attached before adStart so that a failed load reaches failedToReceiveAd.
		adView.setAdListener(this);
		adView.adStart();

		{
			// FrameLayoutを取得
			FrameLayout framelayout = (FrameLayout) findViewById(android.R.id.content);

			// ADのりしろ
			LinearLayout adWrapLayout = new LinearLayout(this);
			adWrapLayout.setGravity(Gravity.CENTER); // センター配置

			// AD表示用LinearLayout
			LinearLayout linearLayout = new LinearLayout(this);
			// Mirrors the bottom-banner wrapper, but anchors the AppVador view to the top of the
			// game area.
			linearLayout.setGravity(Gravity.TOP | Gravity.CENTER); // 中央 & 上

			// ゲーム画面サイズ計算
			{
				// 画面サイズを取得
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				int dw = disp.getWidth();
				int dh = disp.getHeight();

				// 拡大率を計算
				float ws = dw / 320.0f;
				float hs = dh / 480.0f;

				// 正しい幅、小さいほうにあわせる
				float csize = 0;
				if (ws < hs) {
					csize = ws;
				} else {
					csize = hs;
				}

				// ゲーム画面サイズ
				int w = (int) (320.0f * csize);
				int h = (int) (480.0f * csize);

				// AD表示用LinearLayout
				linearLayout.addView(adView, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// のりしろに貼る
				adWrapLayout.addView(linearLayout, new LayoutParams(w, h));
			}

			// FrameLayoutに貼る
			framelayout.addView(adWrapLayout, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		}

	}

	@Override
	public void adLoadSucceeded(AdResult adResult) {
		// 広告が描画された場合
	}

	/**
	 * Stops the banner, removes it from its wrapper and drops the reference. After this the field
	 * is null and no AppVador banner is shown for the rest of the activity's life.
	 */
	@Override
	public void failedToReceiveAd(AdResult adResult) {
		// 広告が受信できなかった場合
		adView.stop();
		((ViewGroup) adView.getParent()).removeView(adView);
		adView = null;
	}

	@Override
	public void adDidTap(AdResult adResult) {
	}

	@Override
	public void detachedFromWindow(AdResult adResult) {
	}

	/**
	 * Everything from the first '{' onward is parsed. With no '{', substring(-1) throws
	 * StringIndexOutOfBoundsException. A value that is not a JSON object fails the cast with
	 * ClassCastException.
	 */
	private JSONObject getArgsAsJSON(String name_and_args) throws JSONException {
		int argsLocation = name_and_args.indexOf("{");
		String args = name_and_args.substring(argsLocation);
		return (JSONObject) new JSONTokener(args).nextValue();
	}

	/**
	 * Flattens the object to strings: {"tag":3} becomes tag -> "3". On JSONException it returns
	 * whatever was collected so far, possibly an empty map. Absent keys then read as null.
	 */
	private Map<String, String> getArgsAsMap(String name_and_args) {
		Map<String, String> argsMap = new HashMap<String, String>();
		try {
			JSONObject json = getArgsAsJSON(name_and_args);
			Iterator<String> keyIt = json.keys();
			while (keyIt.hasNext()) {
				String name = keyIt.next();
				argsMap.put(name, json.getString(name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return argsMap;
	}

	/**
	 * A command is a name immediately followed by a JSON object, e.g.
	 * setNendIconVisible{"flag":"true"}. The return value is "" except for getResult and
	 * getFacebookResult, which return the shared status as decimal text. Unknown names are only
	 * logged.
	 */
	public static String callJava(String name_and_args) {
		String ret = "";
		String name;

		// Every command needs at least "{}"; without a brace, substring(0, -1) throws.
		int argsLocation = name_and_args.indexOf("{");
		name = name_and_args.substring(0, argsLocation);
		Map<String, String> json = me.getArgsAsMap(name_and_args);

		if (name.equals("getResult")) {
			ret = String.valueOf(Dn.result);
		} else if (name.equals("openArtistYesNoDialog")) {
			Dn.me.openArtistYesNoDialog();
		} else if (name.equals("launchArtist")) {
			Dn.me.launchArtist();
		} else if (name.equals("openReviewDialog")) {
			Dn.me.openReviewDialog();
		} else if (name.equals("launchUrl")) {
			Dn.me.launchUrl(json.get("url"));
		} else if (name.equals("openTweetDialog")) {
			Dn.me.openTweetDialog(json.get("tweet"));
		} else if (name.equals("openOkDialog")) {
			Dn.me.openOkDialog(json.get("title"), json.get("msg"));
		} else if (name.equals("setNendIconVisible")) {
			// Only "true" in any letter case gives true; a missing flag parses as false and hides
			// the icons.
			Dn.me.setNendIconVisible(Boolean.parseBoolean(json.get("flag")));
		} else if (name.equals("setNendIconOpacity")) {
			Dn.me.setNendIconOpacity(Float.parseFloat(json.get("opacity")));
		} else if (name.equals("setNendIconPosY")) {
			// The parsed int widens to the float parameter, so only whole-number positions pass
			// through here.
			Dn.me.setNendIconPosY(Integer.parseInt(json.get("posY")));
		} else if (name.equals("launchFacebookPage")) {
			Dn.me.launchFacebookPage();
		} else if (name.equals("getFacebookResult")) {
			// Reports the same shared status as getResult; there is no separate Facebook code.
			ret = String.valueOf(Dn.result);
		} else if (name.equals("sendFacebookPageLike")) {
			Dn.me.sendFacebookPageLike();
		} else if (name.equals("postFacebookMsg")) {
			Dn.me.postFacebookMsg(json.get("msg"));
		}

		else if (name.equals("cancelLocalNotification")) {
			Dn.me.cancelLocalNotification(Integer.parseInt(json.get("tag")));
		} else if (name.equals("setLocalNotification")) {

			// "date" is absolute epoch seconds and must fit an int. The delay is date minus now:
			// now 1000 and date 1600 give 600 seconds. A past date gives a negative delay, which
			// puts the alarm time in the past.
			Calendar date = Calendar.getInstance();
			long curSec = date.getTimeInMillis() / 1000;
			long dateSec = Integer.parseInt(json.get("date"));
			Dn.me.showLocalNotification(json.get("msg"),
					(int) (dateSec - curSec), Integer.parseInt(json.get("tag")), false);

		} else if (name.equals("setLocalNotificationEveryDay")) {

			int dateInDay = Integer.parseInt(json.get("dateInDay"));
			// dateInDay is seconds since midnight. For example, 30600 gives h=8, m=30, s=0, and
			// the hour is wrapped modulo 24.
			int h = (dateInDay / 3600) % 24;
			int m = (dateInDay / 60) % 60;
			int s = dateInDay % 60;

			Calendar date = Calendar.getInstance();
			long curSec = date.getTimeInMillis() / 1000;
			date.set(Calendar.HOUR_OF_DAY, h);
			date.set(Calendar.MINUTE, m);
			date.set(Calendar.SECOND, s);
			long dateSec = date.getTimeInMillis() / 1000;
			// If that time today is now or already past, the first alarm moves to tomorrow, so the
			// delay is always positive. The alarm then repeats daily.
			if (dateSec <= curSec) {
				dateSec += 86400;
			}

			Dn.me.showLocalNotification(json.get("msg"),
					(int) (dateSec - curSec), Integer.parseInt(json.get("tag")), true);

		}

		else if (name.equals("setBadgeCnt")) {
			// 何もしない
		}

		else if (name.equals("sendScoreToLeaderbord")) {
			// Leaderboard id and score are passed as raw strings, with no numeric check.
			Dn.me.sendScoreToLeaderbord(json.get("lbid"), json.get("score"));
		} else if (name.equals("showLeaderbord")) {
			Dn.me.showLeaderbord(json.get("lbid"));
		}

		else {
			Log.v(TAG, "not found command!!!! " + name_and_args);
		}

		return ret;
	}

	/**
	 * Shared status polled by the game, holding a Result code. Its default 0 equals
	 * Result.IN_PROGRESS, so before any request the game sees "in progress".
	 */
	static int result = 0;

	/**
	 * Synchronous: OK once startActivity returns. Any exception, such as no app handling the URI,
	 * yields ERROR.
	 */
	public void launchUrl(String url) {
		try {

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Dn.me.startActivity(i);
			Dn.result = Result.OK;

		} catch (Exception e) {
			Dn.result = Result.ERROR; // 失敗
		}
	}

	public void openArtistYesNoDialog() {

		// Dialog building is posted with runOnUiThread, so callers on any thread get the dialog
		// shown on the main thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Dn.me);

				// ダイアログの設定
				alertDialogBuilder
						.setTitle(getRString("GoArtistGameTitle"));
				alertDialogBuilder.setMessage(getRString("GoArtistGameMsg"));

				// YESボタンの設定
				alertDialogBuilder.setPositiveButton(getRString("GoArtistGameYes"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes goes to the same store search as the launchArtist command.
								Dn.me.launchArtist();
							}
						});
				// NOボタンの設定
				alertDialogBuilder.setNegativeButton(getRString("GoArtistGameNo"),
						new DialogInterface.OnClickListener() {

							// No only dismisses the dialog.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				// ボタンの表示
				alertDialogBuilder.show();
			}
		});
	}

	public void launchArtist() {

		// Artist
		String packageURI = String
				.format("market://search?q=pub:Example+Developer");

		launchUrl(packageURI);
	}

	public void openReviewDialog() {

		// Opens the store listing of this app's own package id through launchUrl, so the status
		// reflects whether the store opened.
		String packageURI = String
				.format("market://details?id=%s", me.getPackageName());

		launchUrl(packageURI);
	}

	public void openTweetDialog(final String tweet) {

		// Uri.encode percent-encodes the text so spaces, '&' and non-ASCII characters survive in
		// the query, e.g. "a b" becomes "a%20b".
		String url = String.format(
				"https://twitter.com/intent/tweet?text=%s", Uri.encode(tweet));

		launchUrl(url);
	}

	public void openOkDialog(final String title, final String msg) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Dn.me);

				// ダイアログの設定
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(msg);

				// OKボタンの設定
				alertDialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				// ボタンの表示
				alertDialogBuilder.show();
			}
		});
	}

	/**
	 * Recomputes the strip size from the display, centres it horizontally in the game area and
	 * offsets it vertically by posY. For 720x1280: csize 2.25, game area 720x1080 at x=0, y=100,
	 * iw=504, ix=108. posY 200 gives iy=100+(int)(450/2)=325.
	 */
	public void setNendIconPosY(final float posY) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// 広告
				int iw, ih;
				int ix, iy;

				// 画面サイズを取得
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				int dw = disp.getWidth();
				int dh = disp.getHeight();

				// ゲーム画面サイズ計算

				// 拡大率を計算
				float ws = dw / 320.0f;
				float hs = dh / 480.0f;

				// 正しい幅、小さいほうにあわせる
				float csize = 0;
				if (ws < hs) {
					csize = ws;
				} else {
					csize = hs;
				}

				// ゲーム画面サイズ
				int w = (int) (320.0f * csize);
				int h = (int) (480.0f * csize);

				// サイズ
				iw = (int) (75 * csize) * 3;
				ih = (int) (75 * csize);

				int x = (dw - w) / 2;
				int y = (dh - h) / 2;

				ix = x + (w - iw) / 2;
				iy = y + (int) ((posY * csize) / 2);

				nendIconLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
						iw, ih, ix, iy));
			}
		});

	}

	public void setNendIconVisible(final boolean flag) {

		// INVISIBLE hides the strip but keeps its layout space.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (flag) {
					if (1 <= nendIconLoadedCnt) {
						nendIconLayout.resume();
					}
					nendIconLayout.setVisibility(View.VISIBLE);
				} else {
					if (1 <= nendIconLoadedCnt) {
						nendIconLayout.pause();
					}
					nendIconLayout.setVisibility(View.INVISIBLE);
				}

			}
		});

	}

	public void setNendIconOpacity(final float opacity) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// View alpha, where 0 is transparent and 1 is opaque; the value is applied exactly
				// as the game passes it.
				nendIconLayout.setAlpha(opacity);
			}
		});

	}

	public void launchFacebookPage() {

		// FaceBookのアプリを起動
		// "fb://profile/"+Page_IDの形式で指定
		// Page_IDは、ブラウザでアクセス時のURLのusernameの部分
		// e.g. https://www.facebook.com/hogehoge みたいな感じで、
		// 公開されているページのURLが確認できる
		// ここの、'hogehoge''の部分がID

		String facebookPageId = me.getRString("facebook_page_id");
		String facebookPageUrl = me.getRString("facebook_page_url");
		String facebookPageIdUrl = "fb://profile/" + facebookPageId;
		try {
			// Tries the Facebook app's profile URI first; when no activity handles it,
			// startActivity throws and the page opens in a browser instead.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(facebookPageIdUrl));
			me.startActivity(intent);
		} catch (Exception e) {

			// 失敗したらブラウザを開く
			me.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(facebookPageUrl)));
		}
	}

	/**
	 * Static so the native side can call it directly. The screen name set on the tracker also
	 * stays on later hits until it is changed.
	 */
	static public void dispatchScene(String name) {
		EasyTracker easyTracker = EasyTracker.getInstance(me);

		// Set screen name.
		// Where path is a String representing the screen name.
		easyTracker.set(Fields.SCREEN_NAME, name);

		// Send a screen view.
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Logs and returns the shared status.
	 */
	public int getResult() {
		Log.v(TAG, "result " + Dn.result);
		return Dn.result;
	}

	/**
	 * Marks the request as pending first, so the game's polling sees IN_PROGRESS until a callback
	 * stores OK or ERROR. An open session goes straight to the permission check; otherwise a read
	 * login starts first.
	 */
	public void postFacebookMsg(final String msg) {

		// 接続チェック
		Dn.result = Result.IN_PROGRESS;

		Session session = createFacebookSession();

		if (session.isOpened()) {
			_checkPermissionAndPostFacebookMsg(msg);
		} else {

			// 接続開始
			StatusCallback callback = new StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {

					// OPENING is intermediate: the callback stays registered and keeps waiting.
					// Any other state unregisters it, so it acts once.
					if (SessionState.OPENING == state) {
						Log.v(TAG, "opening!!! " + state);
					} else {

						session.removeCallback(this);

						if (exception != null) { // エラー
							Log.v(TAG, "error!!!! ", exception);
							Dn.result = Result.ERROR;

						} else if (SessionState.OPENED == state
								|| SessionState.OPENED_TOKEN_UPDATED == state) {

							Log.v(TAG, "success!!! " + state);
							_checkPermissionAndPostFacebookMsg(msg);

						} else {
							Log.v(TAG, "other!!! " + state);
							Dn.result = Result.ERROR;
						}
					}
				}
			};

			OpenRequest op = new Session.OpenRequest(me);
			op.setCallback(callback);
			// The login UI's result comes back through onActivityResult, which forwards it to the
			// session so this callback fires.
			session.openForRead(op);
		}
	}

	public void _checkPermissionAndPostFacebookMsg(final String msg) {

		Session session = Session.getActiveSession();

		// 権限チェック
		String[] PERMISSION_ARRAY_PUBLISH = { "publish_actions" };
		List<String> permissionList = Arrays.asList(PERMISSION_ARRAY_PUBLISH);

		if (session.getPermissions().containsAll(permissionList)) {
			// Write権限あり
			_postFacebookMsg(msg);
		} else {
			StatusCallback callback = new StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {

					if (SessionState.OPENING == state) {
						Log.v(TAG, "opening!!! " + state);
					} else {

						session.removeCallback(this);

						if (exception != null) { // エラー
							Log.v(TAG, "error!!!! ", exception);
							Dn.result = Result.ERROR;

						} else if (SessionState.OPENED == state
								|| SessionState.OPENED_TOKEN_UPDATED == state) {
							Log.v(TAG, "success!!! " + state);
							_postFacebookMsg(msg);

						} else {
							Log.v(TAG, "other!!! " + state);
							Dn.result = Result.ERROR;
						}
					}
				}
			};

			// Registered before requesting the new permission, since the grant or refusal is
			// reported through the session's status callbacks.
			session.addCallback(callback);

			NewPermissionsRequest npr = new NewPermissionsRequest(this,
					permissionList);
			session.requestNewPublishPermissions(npr);

		}
	}

	public void _postFacebookMsg(final String msg) {

		Session session = Session.getActiveSession();

		// 投稿結果
		Callback callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.v(TAG, response.toString());

				if (response.getError() == null) {
					Dn.result = Result.OK;
				} else {
					Dn.result = Result.ERROR;
				}
			}
		};

		// Posts to the user's feed with the page link and display name from resources plus the
		// game's message. The callback maps any response error to ERROR.
		String graphPath = "me/feed";
		Bundle params = new Bundle();
		params.putString("link", getRString("facebook_page_url"));
		params.putString("name", getRString("facebook_display_name"));
		params.putString("message", msg);

		Request request = new Request(session, graphPath, params,
				HttpMethod.POST, callback);

		List<Request> requests = new ArrayList<Request>();
		requests.add(request);
		executeBatchInBackground(requests);
	}

	/**
	 * The batch blocks its thread until it completes, so it runs on its own: the session callbacks
	 * call _postFacebookMsg and sendFacebookLike on the main thread, where the network is barred.
	 */
	private static void executeBatchInBackground(final List<Request> requests) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Request.executeBatchAndWait(requests);
			}
		}).start();
	}

	/**
	 * Same shape as postFacebookMsg, except that here only OPENED counts as success;
	 * OPENED_TOKEN_UPDATED falls through to ERROR.
	 */
	public void sendFacebookPageLike() {

		// 接続チェック
		Dn.result = Result.IN_PROGRESS;

		Session session = createFacebookSession();

		if (session.isOpened()) {
			sendFacebookLike();
		} else {

			// 接続開始
			StatusCallback callback = new StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {

					// Unregisters on any state other than OPENING, before the state is examined.
					if (SessionState.OPENING != state) {
						session.removeCallback(this);
					}
					if (exception != null) { // エラー
						Log.v(TAG, "error!!!! ", exception);
						Dn.result = Result.ERROR;

					} else if (SessionState.OPENED == state) {
						Log.v(TAG, "success!!! " + state);
						sendFacebookLike();

					} else if (SessionState.OPENING == state) {
						Log.v(TAG, "opening!!! " + state);
					} else {
						Log.v(TAG, "other!!! " + state);
						Dn.result = Result.ERROR;
					}
				}
			};

			OpenRequest op = new Session.OpenRequest(me);
			op.setCallback(callback);
			session.openForRead(op);

		}
	}

	/**
	 * Checks, rather than creates, a like: it GETs me/likes/<page id>. OK means the page id
	 * appears in the returned data. OK_BUT_NOT_FULL_OPERATION means it does not.
	 */
	public void sendFacebookLike() {

		Session session = Session.getActiveSession();

		// いいね一覧
		Callback callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.v(TAG, response.toString());

				// ページID
				final String facebookPageId = me
						.getRString("facebook_page_id");

				try {
					// likesからここのIDが存在するか
					GraphObject go = response.getGraphObject();
					// A failed request has no graph object; the resulting exception is caught
					// below and becomes ERROR.
					JSONArray arr = go.getInnerJSONObject().getJSONArray("data");
					for (int i = 0; i < arr.length(); ++i) {
						String id = arr.getJSONObject(i).getString("id");
						Log.v(TAG, "id!!!!!!!!!!!!" + id);
						if (id.equals(facebookPageId)) {
							Dn.result = Result.OK;
							Log.v(TAG, "get!!!!!!!!!!!!");
							return;
						}
					}

					Log.v(TAG, "not get!!!!!!!!!!!!");
					Dn.result = Result.OK_BUT_NOT_FULL_OPERATION;

				} catch (Exception e) {
					e.printStackTrace();
					Dn.result = Result.ERROR;
				}
			}
		};

		String facebookPageId = me.getRString("facebook_page_id");
		String graphPath = "me/likes/" + facebookPageId;
		Request request = new Request(session, graphPath, null, HttpMethod.GET,
				callback);

		List<Request> requests = new ArrayList<Request>();
		requests.add(request);
		executeBatchInBackground(requests);
	}

	/**
	 * Reuses the active session unless there is none or it is closed; otherwise it builds one with
	 * the app id and makes it active. The app id resource is read in both cases.
	 */
	private Session createFacebookSession() {

		// FB接続準備

		// キーの取得
		String facebookAppId = me.getRString("facebook_app_id");

		Session session = Session.getActiveSession();
		if (session != null && !session.getState().isClosed()) {
			Log.v(TAG, "already session");
		} else {
			Log.v(TAG, "create session");

			// 接続準備
			session = new Session.Builder(me).setApplicationId(facebookAppId)
					.build();
			Session.setActiveSession(session);

		}

		return session;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.v(TAG, "onActivityResult");

		// Relies on a session having been made active. Forwarding lets pending login or permission
		// requests finish and fire their status callbacks.
		Session session = Session.getActiveSession();
		if (session.onActivityResult(this, requestCode, resultCode, data)) {
			if (session.getState().isOpened()) {
			}
		}
	}

	/**
	 * The alarm fires secDuration seconds from now; everyDay repeats it every 24 hours. RTC_WAKEUP
	 * wakes the device. Reusing a tag replaces the earlier alarm for that tag, because the
	 * PendingIntent matches.
	 */
	public void showLocalNotification(String msg, int secDuration, int tag, boolean everyDay) {

		Log.v(TAG, "showLocalNotification");

		PendingIntent sender = getPendingIntent(msg, tag);

		Calendar calendar = Calendar.getInstance();

		// 指定秒数後にアラームをセットする
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, secDuration);

		// AlarmManagerのインスタンス生成
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// アラームをセットする
		if (everyDay) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
	}

	public void cancelLocalNotification(int tag) {

		Log.v(TAG, "cancelLocalNotification");

		// The message can be null here. PendingIntent matching ignores extras, so the tag alone
		// selects the alarm to cancel.
		PendingIntent sender = getPendingIntent(null, tag);

		// アラームを解除する
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	private PendingIntent getPendingIntent(String msg, int tag) {
		// Delivered to LocalNotificationReceiver, which gets the tag as notification_id and the
		// text as message.
		Intent i = new Intent(getApplicationContext(),
				LocalNotificationReceiver.class);
		i.putExtra("notification_id", tag); // 通知ID
		i.putExtra("message", msg);

		// タグごとに別のPendingIntentにし、メッセージを最新にする
		return PendingIntent.getBroadcast(this, tag, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void sendScoreToLeaderbord(String lbid, String score) {

		// Sends one leaderboard entry as single-element parallel arrays of id and score.
		String[] gameIds = new String[] { lbid };
		String[] scores = new String[] { score };

		// Instantiate a GFRankingController and send scores using the
		// controller
		GFRankingController appController = GFRankingController
				.getIncetance(this);
		appController.sendScore(gameIds, scores);

	}

	public void showLeaderbord(String lbid) {
		// Specify the game ID to display its ranking
		GFRankingController.show(this, lbid);
	}

	// 返却値
	public static class Result {
		/**
		 * Status codes for the shared result: negative values are failures, 0 is pending and 1 is
		 * success. The outer class can read these despite private access.
		 */
		private static final int ERROR = -2;
		private static final int OK_BUT_NOT_FULL_OPERATION = -1;
		private static final int IN_PROGRESS = 0;
		private static final int OK = 1;
	}

}
