package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Cross-promotion wall request of type "xi". Its parameters come from the Bundle's cross_media_id
 * and optional individual map, plus up to two campaign IDs read through ParamUtil. show fills the
 * activity with an ad WebView whose content is loaded by a ContentLoader on a background thread.
 */
public final class CrossWallXi extends AdRequest implements AdFormat {
	final Bundle arguments;
	
	public CrossWallXi(Bundle arguments) {
		super(RewardType.REWARD_CROSSWALL_XI, "xi");
		this.arguments=arguments;
	}

	protected final String getVersion() { return "3.0"; }
	
	protected final String buildUrl(Context context) throws AdaException {
		return buildDefaultUrl(context);
	}

	protected final Map buildParams(Context context) {
		SortedMap<String,String> params=new TreeMap<String,String>();
		
		//media_id
		params.put("cross_media_id", String.valueOf(arguments.getInt("cross_media_id")));
		
		params.put("dialog", "1");

		String campaignId="";

		ParamUtil paramUtil =new ParamUtil(context);

		//campaign_id
		List<String> campaigns=paramUtil.getCampaignIds();

		// Picks up to two different IDs at random by removing each pick from the list. From [a, b,
		// c] it might send "b-a". A single ID is sent alone, and an empty list sends an empty
		// campaign_id.
		if(campaigns.size()>0) {
			Random rand=new Random();
			campaignId=campaigns.remove(rand.nextInt(campaigns.size()));
			if(campaigns.size()>0) {
				campaignId+="-"+campaigns.remove(rand.nextInt(campaigns.size()));
			}
		}
		params.put("campaign_id", campaignId);

		// 個別パラメータ
		HashMap map = (HashMap)arguments.getSerializable("individual");
		if (map != null) {
			params.putAll(toIndividualParams(map));
		}
		
		return params;
	}

	public final void show(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);

	    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

	    WebView builtInWebView = new AdWebView(activity);
	    AdWebViewClient client = new AdWebViewClient(activity);
	    builtInWebView.setWebViewClient(client);
	    layout.addView(builtInWebView, layoutParams);
	    // The layout becomes the content view before the loader thread starts, so the WebView is
	    // already attached when the loader gets it.
	    activity.setContentView(layout);

        // Loading runs on a thread of its own so the network request stays off the UI thread.
        new Thread(new ContentLoader(this, activity, builtInWebView)).start();
	}

	
	@Override
	public final boolean isValid() {
		// Only cross_media_id is checked, and it must be positive. No campaign IDs are required
		// here.
		boolean isValid = true;
        if (arguments != null) {
			int mediaId = arguments.getInt("cross_media_id");
			if(mediaId<=0) {
				Log.e("appdriver-log", "media ID is need"); isValid=false;
			}
		}
        else {
             Log.e("appdriver-log", "no enough parameters"); isValid=false;
        }
		return isValid;
	}
}
