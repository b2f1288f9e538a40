/*
 * Exercises MagicaPop's notification, mail, LINE, Facebook, Twitter and ranking entry points on
 * the launched activity. Intents are read from Robolectric's started-activity queue, dialogs and
 * toasts from their shadows, and Facebook posts from log lines tagged "Facebook". Results that
 * come from background work are awaited with waitFor, which pumps the main looper.
 */
package jp.co.landeto.majika.magical_crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.twitter.api.TwitterApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.landeto.app.sns.FacebookSystem;
import jp.co.landeto.app.sns.TwitterLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SnsJobsTest extends GameTest {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the latest alert dialog, whether or not it is still showing.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Waits, pumping the looper, until the latest toast has exactly this text, because some toasts
	 * come from background work.
	 */
	private static void toast(final String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Each call takes one intent off the queue, so the tests read intents in the order they were
	 * started.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String token() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(FacebookSystem.TOKEN, "");
	}

	private static List<String> posts() {
		List<String> posts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			posts.add(item.msg);
		}
		return posts;
	}

	@Test
	public void notifyMessageSchedulesWhileEnabledAndNotifyCanselCancels() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// now is read before the call, so truncating the difference to whole seconds gives 90 for
		// a 90.7 s delay.
		long now = new Date().getTime();
		MagicaPop.notifyMessage("heart", "ハートが回復しました", 90.7f);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(90, (alarm.triggerAtTime - now) / 1000);
		// Firing the alarm and idling posts a notification whose text is the message.
		alarms.fireAlarm(alarm);
		idle();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("ハートが回復しました", shown.extras.getString(Notification.EXTRA_TEXT));
		MagicaPop.notifyMessage("heart", "ハートが回復しました", 60);
		// Cancelling by the same key removes the pending alarm.
		MagicaPop.notifyCansel("heart");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		// While notifications are disabled, notifyMessage schedules nothing.
		MagicaPop.notifyMessage("heart", "ハートが回復しました", 60);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void launchFromKonectMessageBroadcastsItsId() {
		final List<String> ids = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ids.add(intent.getStringExtra("id"));
			}
		}, new IntentFilter(MagicaPop.onLaunchFromMessage));
		// Launching with konect_type message makes the new activity broadcast konect_id locally
		// under onLaunchFromMessage, once.
		Intent launch = new Intent(app, MagicaPop.class).putExtra("konect_type", "message").putExtra("konect_id", "m42");
		Robolectric.buildActivity(MagicaPop.class, launch).setup();
		idle();
		assertEquals(Arrays.asList("m42"), ids);
	}

	@Test
	public void goUrlAndGoMailStartTheirIntentsOrAskForAMailApp() {
		// The third argument picks the action. 1 views the address, and 2 opens a chooser around a
		// mail to it, whose body lists the user id, device model and OS release.
		MagicaPop.goURL("https://example.com/help", 7, 1);
		assertEquals("https://example.com/help", started().getDataString());
		MagicaPop.goURL("support@example.com", 7, 2);
		// The started intent is a chooser that wraps the mail intent under EXTRA_INTENT.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("ユーザーID：7\nお使いの端末：" + Build.MODEL + "\nOSのバージョン：" + Build.VERSION.RELEASE + "\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		MagicaPop.goMail("一緒に遊ぼう", "お誘い");
		mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("お誘い", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("一緒に遊ぼう", mail.getStringExtra(Intent.EXTRA_TEXT));
		// goMail also tells the game to remove its SNS window.
		assertTrue(gameCalls().contains("MagicaPop.removeSnsWindow()"));
		// With activity checking on, an intent no activity resolves cannot start, so with no mail
		// app both calls toast the mail request text instead.
		shadowOf(app.getApplication()).checkActivities(true);
		MagicaPop.goURL("support@example.com", 7, 2);
		toast(app.getString(R.string.mailRequest));
		ShadowToast.reset();
		MagicaPop.goMail("一緒に遊ぼう", "お誘い");
		toast(app.getString(R.string.mailRequest));
	}

	@Test
	public void goLineSendsTheMessageOrOpensLinesStorePage() {
		// goLine sends the message set beforehand, addressed to LINE's package as EXTRA_TEXT.
		MagicaPop.setMessage("一緒に遊ぼう");
		MagicaPop.goLine();
		Intent line = started();
		assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
		assertEquals("一緒に遊ぼう", line.getStringExtra(Intent.EXTRA_TEXT));
		String store = "https://play.google.com/store/apps/details?id=jp.naver.line.android";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.vending";
		browser.activityInfo.name = "Store";
		// Only the store page resolves, so with checking on, goLine toasts and opens that page
		// instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
		shadowOf(app.getApplication()).checkActivities(true);
		MagicaPop.goLine();
		toast("LINEをインストールしているアドレスのみ送信可能です");
		assertEquals(store, started().getDataString());
	}

	/**
	 * Opens the dialog for one mode, checks its title and that its message ends in a newline plus
	 * the passed text, then confirms.
	 */
	private void share(int mode, int title) {
		MagicaPop.openSNSDialog(null, "ハイスコア更新！", mode);
		assertEquals(app.getString(title), shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\nハイスコア更新！"));
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void openSnsDialogShowsEachNetworkAndOkStartsItsShare() {
		// The login comes first so that the mode 1 share posts, and what it posts is the
		// setMessage text, not the dialog's text.
		MagicaPop.FacebookLogin();
		click(AlertDialog.BUTTON_POSITIVE);
		MagicaPop.setMessage("ステージ3をクリア");
		share(1, R.string.connectWithFB);
		waitFor(() -> posts().size() == 1);
		assertTrue(posts().get(0).contains("\"message\":\"ステージ3をクリア\""));
		// The Twitter share needs its API server, and with no login it starts TwitterLogin for a
		// result.
		TwitterApiServer.start();
		share(2, R.string.connectWithTW);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		assertEquals(TwitterLogin.class.getName(), started().getComponent().getClassName());
		// Mode 3 sends the setMessage text through LINE, while mode 4 mails the dialog's own text.
		share(3, R.string.connectWithLINE);
		assertEquals("ステージ3をクリア", started().getStringExtra(Intent.EXTRA_TEXT));
		share(4, R.string.sendWithMail);
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ハイスコア更新！", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookLoginSavesTheTokenAndPostsGoOutOnlyWithAnIssuedToken() {
		MagicaPop.setMessageFacebook("タイトル", "はじめての投稿");
		// An upload before login posts nothing, which the post count of 1 later confirms.
		MagicaPop.FacebookUpload();
		MagicaPop.FacebookLogin();
		click(AlertDialog.BUTTON_POSITIVE);
		toast("Facebookにログインしました");
		String token = token();
		assertEquals(MagicaPop.mFacebook.getToken(), token);
		// After the preferences are cleared, FacebookSaveToken writes the held token back.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		MagicaPop.FacebookSaveToken();
		assertEquals(token, token());
		MagicaPop.FacebookUpload();
		toast("Facebookに投稿しました");
		// Two toasts in all, for the login and the post; the upload made before login showed none.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1, posts().size());
		assertTrue(posts().get(0).contains("はじめての投稿"));
		MagicaPop.mFacebook.Logout(app);
		toast("Facebookからログアウトしました");
		assertEquals("", token());
		// A token saved with expiry 0 neither posts nor logs out; each attempt toasts its failure.
		MagicaPop.mFacebook.SaveToken(app, token, 0);
		MagicaPop.FacebookUpload();
		toast("Facebookに投稿できませんでした");
		MagicaPop.mFacebook.Logout(app);
		toast("Facebookからログアウトできませんでした");
	}

	@Test
	public void authAndPostLogsInFirstAndAFailedOrCancelledLoginToastsFailure() {
		FacebookSystem facebook = MagicaPop.mFacebook;
		MagicaPop.FacebookLogin();
		// Negative cancels the login with a failure toast. AuthAndPost shows the login dialog
		// first, where neutral also fails.
		click(AlertDialog.BUTTON_NEGATIVE);
		toast("Facebookにログインできませんでした");
		ShadowToast.reset();
		facebook.AuthAndPost(app, "ログインして投稿");
		click(AlertDialog.BUTTON_NEUTRAL);
		toast("Facebookにログインできませんでした");
		facebook.AuthAndPost(app, "ログインして投稿");
		AlertDialog login = dialog();
		click(AlertDialog.BUTTON_POSITIVE);
		toast("Facebookに投稿しました");
		assertTrue(posts().get(0).contains("ログインして投稿"));
		// With a valid token AuthAndPost posts without a new dialog, so the latest dialog is still
		// the login one.
		facebook.AuthAndPost(app, "二回目");
		waitFor(() -> posts().size() == 2);
		assertSame(login, dialog());
		// An expiry in the past makes AuthAndPost show a new login dialog.
		facebook.SaveToken(app, facebook.getToken(), System.currentTimeMillis() - 1);
		facebook.AuthAndPost(app, "期限切れ");
		assertNotSame(login, dialog());
	}

	@Test
	public void lobiRankingSignsUpWithTheAppsNameAndListsStageScores() {
		String name = app.getString(R.string.app_name);
		// The two sent scores give two lines in the ranking, with the 300 line listed before the
		// 100 line.
		MagicaPop.sendRankScore("2");
		MagicaPop.sendRankScore("9");
		MagicaPop.showLobiRanking();
		assertEquals(name, shadowOf(dialog()).getTitle());
		assertEquals("ステージ3をクリアしました 300\nステージ1をクリアしました 100\n", shadowOf(dialog()).getMessage());
		dialog().dismiss();
		// With the stored name removed, the ranking still shows a dialog titled with the app's
		// name.
		app.getSharedPreferences("lobi", Context.MODE_PRIVATE).edit().remove("name").commit();
		MagicaPop.showLobiRanking();
		assertTrue(dialog().isShowing());
		assertEquals(name, shadowOf(dialog()).getTitle());
	}
}
