package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Click-through ad request. It builds parameters from a Bundle holding media_id, an optional
 * identifier, campaign_id and an optional "individual" map, then hands the resulting URL to the
 * system as a VIEW intent and finishes the hosting activity. AdRequest assembles the URL through
 * buildDefaultUrl and createRequestUrl, while this class supplies the type code "c", the version
 * and the parameters.
 */
public final class ClickRedirect extends AdRequest implements AdFormat {
    private final Bundle arguments;

    public ClickRedirect(Bundle arguments) {
        super(RewardType.REWARD_CLICK_C, "c");
        this.arguments = arguments;
    }

    protected final String getVersion() { return "3.0"; }

    protected final String buildUrl(Context context) throws AdaException {
        return buildDefaultUrl(context);
    }

    protected final Map buildParams(Context context) {
         // TreeMap keeps the parameters sorted by key. Bundle.getInt returns 0 for a missing key,
         // so an absent media_id or campaign_id is sent as "0", which isValid rejects.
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
         HashMap map = (HashMap)arguments.getSerializable("individual");
         if(map != null) {
             if(arguments.containsKey("individual")) {
                 params.putAll(toIndividualParams(map));
             }
         }
         
         return params;
    }

    public final void show(Activity activity) throws AdaException {
        try {
        	String url=createRequestUrl(activity);

              Intent intent = new Intent();

              intent.setAction(Intent.ACTION_VIEW);

              intent.setData(Uri.parse(url));

              activity.startActivity(intent);
        }finally{
             activity.finish();
        }
    }


    @Override
    public final boolean isValid() {
         // Both IDs must be positive, and each failing check logs its own error before false is
         // returned.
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
