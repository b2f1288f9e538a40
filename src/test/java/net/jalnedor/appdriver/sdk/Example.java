package net.jalnedor.appdriver.sdk;

import static jp.co.landeto.majika.magical_crash.GameTest.waitFor;
import static net.jalnedor.appdriver.sdk.ADAServiceTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import java.net.URL;
import java.util.Scanner;
import net.jalnedor.appdriver.sdk.compress.AdaActivity;
import net.jalnedor.appdriver.server.AdServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ad SDK's example under Robolectric: setup in sandbox, the offer wall, the interstitial, a tracking call. mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		server.addCampaign(101);
		server.addCampaign(102);
		System.setProperty("appdriver.url", server.getUrl());
		Activity activity = Robolectric.setupActivity(Activity.class);
		ADAService.setupInSandbox(activity, 1001, "example-key");
		System.out.println("setupInSandbox(media 1001), ad server " + server.getUrl());

		ADAService.openOfferWall(activity, 1001, "player1");
		AdaActivity wall = open(activity);
		String url = shadowOf(web(wall)).getLastLoadedUrl();
		// The "\A" delimiter makes next() return the whole stream as one token.
		String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		System.out.println("offer wall loads " + url + "\n  the server's page: " + page);
		// Takes the first href on the page and turns "&amp;" back into '&' so the link's query
		// parameters stay separate.
		String link = page.split("href=\"")[1].split("\"")[0].replace("&amp;", "&");
		click(web(wall), link);
		System.out.println("tap on the first ad opens " + shadowOf(wall).getNextStartedActivity().getDataString());

		ADAService.openInterstitial(activity, 1001);
		AdaActivity screen = open(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Index 1 assumes exactly one earlier request, the page fetch made above.
		System.out.println("interstitial " + server.getRequests().get(1) + "\n  shows: " + page(web(dialog.findViewById(android.R.id.content))));
		click(web(dialog.findViewById(android.R.id.content)), "ada://close");
		System.out.println("close link: dialog showing " + dialog.isShowing() + ", screen finishing " + screen.isFinishing() + ", result " + shadowOf(screen).getResultCode());
		ADAService.achieve(activity, "player1");
		// Polled because the tracking request reaches the server only after achieve returns.
		waitFor(() -> server.getRequests().size() > 2);
		System.out.println("tracking call lands on the server: " + server.getRequests().get(2));
		server.stop();
	}

	static AdaActivity open(Activity activity) {
		// Unlike ADAServiceTest.screen(), this does not check the request code of the started
		// activity.
		return Robolectric.buildActivity(AdaActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
	}
}
