/*
 * Launches the whole game under Robolectric against local Twitter API, game and ad servers, then
 * records what it did. The ad server's URL is published through the "appdriver.url" property and
 * billing is installed before the MagicaPop activity is built, so setup sees all of them. The main
 * looper is then drained, the captured log is printed, and the window is drawn into a PNG.
 * Teardown runs the activity through pause, stop and destroy before the servers stop, in the
 * reverse order of startup.
 */
package jp.co.landeto.majika.magical_crash;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.twitter.api.TwitterApiServer;

import java.io.FileOutputStream;

import jp.co.landeto.app.APIRequest.GameServer;

import net.jalnedor.appdriver.server.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (mvn -q test -Dtest=Start): the game in its host, Robolectric, with every
 * stand-in; prints its log and writes a screenshot of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		TwitterApiServer twitter = TwitterApiServer.start();
		GameServer.start();
		AdServer ads = new AdServer();
		System.setProperty("appdriver.url", ads.getUrl());
		BillingTest.installBilling(RuntimeEnvironment.getApplication());

		ActivityController<MagicaPop> game = Robolectric.buildActivity(MagicaPop.class).setup();
		// Runs tasks that the activity's setup posted to the main looper, so their log lines and
		// any views they add are present before printing and drawing.
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}

		View window = game.get().getWindow().getDecorView();
		// The size comes from the decor view's laid-out width and height; createBitmap throws
		// IllegalArgumentException if either is zero.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality value 100 has no effect on the output.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/start.png");

		game.pause().stop().destroy();
		ads.stop();
		GameServer.stop();
		twitter.stop();
	}
}
