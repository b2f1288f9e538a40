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
 * Offer wall request of type "i". Its parameters carry media_id, identifier, optional item details
 * and any individual map. The built URL loads into one WebView layout, created on the first
 * getLayout call and reused after that. show just installs that layout as the activity's content,
 * and getLayout also lets callers embed it elsewhere.
 */
public final class OfferWall extends AdRequest implements AdFormat {
    private final Bundle arguments;
    private FrameLayout layout;

    public OfferWall(Bundle arguments) {
        super(RewardType.REWARD_INDEX_I, "i");
        this.arguments = arguments;
    }

    public final FrameLayout getLayout(Activity activity) throws AdaException {
        // 初回のみ作成
        if(layout==null){
            String url = createRequestUrl(activity);

            layout = new FrameLayout(activity);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            WebView builtInWebView = new AdWebView(activity);
            // The client here also receives the arguments Bundle along with the activity.
            AdWebViewClient client = new AdWebViewClient(activity, arguments);
            builtInWebView.setWebViewClient(client);
            layout.addView(builtInWebView, layoutParams);

            builtInWebView.loadUrl(url);
        }
        return layout;
    }

    /**
     * Version 3.1, the same as the reward retrieval request.
     */
    protected final String getVersion() { return "3.1"; }

    protected final String buildUrl(Context context) throws AdaException {
        return buildDefaultUrl(context);
    }
    
    protected final Map buildParams(Context context) {
        SortedMap<String,String> params=new TreeMap<String,String>();
        
        //media_id
        params.put("media_id", String.valueOf(arguments.getInt("media_id")));

        //identifier
        params.put("identifier", ParamUtil.normalize(arguments.getString("identifier")));
        
        //item_identifier
        String item_identifier=arguments.getString("item_identifier");
        // Item fields are sent only when item_identifier is non-empty. item_price reads as 0 when
        // absent, and isValid accepts 0.
        if (item_identifier!=null && !"".equals(item_identifier)) {
            params.put("item_identifier", item_identifier);
            params.put("item_price", ParamUtil.normalize(String.valueOf(arguments.getInt("item_price"))));

            params.put("item_name", ParamUtil.normalize(arguments.getString("item_name")));
            params.put("item_image", ParamUtil.normalize(arguments.getString("item_image")));
        }

        // 個別パラメータ
        if(arguments.containsKey("individual")) {
            HashMap map = (HashMap)arguments.getSerializable("individual");
            if (map != null) {
                params.putAll(toIndividualParams(map));
            }
        }

        return params;
    }

    public final void show(Activity activity) throws AdaException {
        activity.setContentView(getLayout(activity));
    }


    @Override
    public final boolean isValid() {
        // media_id must be positive. The price check runs only when an item_identifier is present,
        // and it rejects negative prices.
        boolean isValid = true;
        if (arguments != null) {
            int mediaId = arguments.getInt("media_id");
            if(mediaId<=0) {
                Log.e("appdriver-log", "media ID is need"); isValid=false;
            }

            String item_identifier=arguments.getString("item_identifier");
            if (item_identifier!=null && !item_identifier.equals("")) {
                int item_price = arguments.getInt("item_price");
                if(item_price<0) {
                    Log.e("appdriver-log", "item price can not less than 0"); isValid=false;
                }
            }
        }
        else {
            Log.e("appdriver-log", "no enough parameters"); isValid=false;
        }
        return isValid;
    }
}
