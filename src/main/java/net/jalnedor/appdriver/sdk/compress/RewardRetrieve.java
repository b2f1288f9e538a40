package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reward retrieval request of type "r", version 3.1. Its parameters are media_id, an identifier
 * when non-null, campaign_id and any individual map. show fills the activity with an ad WebView
 * and loads the built URL into it directly.
 */
public final class RewardRetrieve extends AdRequest implements AdFormat {
    private final Bundle arguments;

    public RewardRetrieve(Bundle arguments) {
        super(RewardType.REWARD_RETRIEVE_R, "r");
        this.arguments = arguments;
    }

    protected final String getVersion() { return "3.1"; }

    protected final String buildUrl(Context context) throws AdaException {
        return buildDefaultUrl(context);
    }

    protected final Map buildParams(Context context) {
        SortedMap<String,String> params=new TreeMap<String,String>();
        
        //media_id
        params.put("media_id", String.valueOf(arguments.getInt("media_id")));
        
        //identifier
        String identifier = arguments.getString("identifier");
        if (identifier!=null) {
            params.put("identifier", identifier);
        }
        
        //campaign_id
        params.put("campaign_id", String.valueOf(arguments.getInt("campaign_id")));
        
        // 個別パラメータ
        if(arguments.containsKey("individual")) {
        	HashMap map = (HashMap)arguments.getSerializable("individual");
            if(map != null) {
                params.putAll(toIndividualParams(map));
            } 
        }
        
        return params;
    }

    
    public final void show(Activity activity) throws AdaException {
        FrameLayout layout = new FrameLayout(activity);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        WebView builtInWebView = new AdWebView(activity);
        // The client gets the arguments Bundle along with the activity.
        AdWebViewClient client = new AdWebViewClient(activity, arguments);
        builtInWebView.setWebViewClient(client);
        layout.addView(builtInWebView, layoutParams);
        // The content view is set before the URL is built, so if createRequestUrl throws, the
        // activity still shows the empty WebView.
        activity.setContentView(layout);

        String url = createRequestUrl(activity);

        // Loading starts here on the caller's thread, unlike the cross wall and the interstitial,
        // which start loader threads.
        builtInWebView.loadUrl(url);
    }


    @Override
    public final boolean isValid() {
        // Both media_id and campaign_id must be positive. Every check runs, so each problem gets
        // logged.
        boolean isValid = true;
        if (arguments != null) {
            int mediaId = arguments.getInt("media_id");
            if(mediaId<=0) {
                Log.e("appdriver-log", "media ID is need"); isValid=false;
            }

            int campaignId =arguments.getInt("campaign_id");
            if(campaignId<=0) {
                Log.e("appdriver-log", "campain ID is need"); isValid=false;
            }
        }
        else {
            Log.e("appdriver-log", "no enough parameters"); isValid=false;
        }
        return isValid;
    }
}
