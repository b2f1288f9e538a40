package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Tracking request of type "n", version 3.2, that only supplies parameters. It extends AdRequest
 * without implementing AdFormat, so it defines no show or isValid.
 */
public final class SchemeTracking extends AdRequest {
    private final Bundle arguments;

    public SchemeTracking(Bundle arguments) {
        super(RewardType.REWARD_SCHEME_TRACKING_N, "n");
        this.arguments = arguments;
    }

    protected final String getVersion() { return "3.2"; }

    protected final String buildUrl(Context context) throws AdaException {
        return buildDefaultUrl(context);
    }

    protected final Map buildParams(Context context) {
        // The fixed pair advertisement=track sets this request apart from the others. The
        // identifier key is always added, with its value passed through ParamUtil.normalize.
        SortedMap<String,String> params=new TreeMap<String,String>();

        //media_id
        params.put("media_id", String.valueOf(arguments.getInt("media_id")));

        //identifier
        params.put("identifier", ParamUtil.normalize(arguments.getString("identifier")));

        //campaign_id
        params.put("campaign_id", String.valueOf(arguments.getInt("campaign_id")));

        //advertisement
        params.put("advertisement", "track");

        // 個別パラメータ
        if(arguments.containsKey("individual")) {
            HashMap map = (HashMap)arguments.getSerializable("individual");
            if (map != null) {
                params.putAll(toIndividualParams(map));
            }
        }

        return params;
    }
}
