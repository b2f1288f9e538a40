package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Interstitial ad request of type "si" that shows its page inside a dialog fragment. buildParams
 * takes cross_media_id, one random campaign ID, the orientation, a width or height cut to 55
 * percent, and any individual map. show builds a transparent WebView layout with version-specific
 * scaling, places it in a FragmentDialogBase on the host activity and starts a DialogContentLoader
 * thread. The hosting activity must be a FragmentHost.
 */
public final class InterstitialDialog extends AdRequest implements AdFormat {

	Bundle arguments =null;

    public InterstitialDialog(Bundle arguments) {
        super(RewardType.REWARD_INTERSTATIAL_SI, "si");
        this.arguments = arguments;
    }

	@Override
	protected final String getVersion() {
		return "3.0";
	}

    @Override
    protected final String buildUrl(Context context) throws AdaException {
        return buildDefaultUrl(context);
    }

    @Override
	protected final Map buildParams(Context context) {
		SortedMap<String,String> params=new TreeMap<String,String>();

        //media_id
        params.put("cross_media_id", String.valueOf(arguments.getInt("cross_media_id")));

        params.put("dialog", "1");

        String campaignId="";

        ParamUtil paramUtil =new ParamUtil(context);

        //campaign_id
        List<String> campaigns=paramUtil.getCampaignIds();

        // Unlike the cross wall, one ID is picked without removing it. When none is found, the
        // campaign_id key is left out rather than sent empty.
        if(campaigns.size()>0) {
            Random rand=new Random();
            campaignId=campaigns.get(rand.nextInt(campaigns.size()));
        }
        if(campaignId != null && !"".equals(campaignId)) {
            params.put("campaign_id", campaignId);
        }

        //orientation
        String orientation=ParamUtil.normalize(arguments.getString("orientation"));
        params.put("orientation", orientation);

        int	width  =arguments.getInt("width");
        int height =arguments.getInt("height");

        final String ver = Build.VERSION.RELEASE;

        // Only one dimension is sent: landscape scales the height, portrait the width. For
        // example, height 1000 in landscape gives 550. On a release starting with 4.4 the value is
        // height*0.8 as a double instead, sent as "800.0". A scaled size of 0 sends nothing, and
        // any other orientation sends neither dimension.
        if("landscape".equals(orientation)) {
            int scaledHeight=(int) (height*0.55);

            if(scaledHeight!=0) {
                if(ver.startsWith("4.4")) {
                    params.put("height", String.valueOf(height*0.8));
                } else {
                    params.put("height", String.valueOf(scaledHeight));
                }
            }
        } else if("portrait".equals(orientation)) {
            int scaledWidth=(int) (width*0.55);
            if(scaledWidth!=0) {
                params.put("width", String.valueOf(scaledWidth));
            }
        }

        // 個別パラメータ
        HashMap map = (HashMap)arguments.getSerializable("individual");
        if (map != null) {
            params.putAll(toIndividualParams(map));
        }
	    return params;
    }

    @Override
    public final void show(Activity activity){
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.TRANSPARENT);
        WebView builtInWebView = new AdWebView(activity);
        builtInWebView.setBackgroundColor(Color.TRANSPARENT);
        builtInWebView.setHorizontalScrollBarEnabled(false);
        builtInWebView.setVerticalScrollBarEnabled(false);

        final String ver = Build.VERSION.RELEASE;

        // Initial scale 100%
        builtInWebView.setInitialScale(100);

        // On 3.x releases the scale is set to 1 after the 100 above, so this later call wins.
        // Releases 4.0.3 and 4.0.4 get a dark grey background instead of transparent.
        if(ver.startsWith("3.")) {
            builtInWebView.setInitialScale(1);
        }
        if(ver.equals("4.0.3") || ver.equals("4.0.4")) {
            builtInWebView.setBackgroundColor(0xFF444444);
        }

        DialogWebViewClient client = new DialogWebViewClient(this, activity);
        builtInWebView.setWebViewClient(client);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        String orientation=ParamUtil.normalize(arguments.getString("orientation"));
        FrameLayout.LayoutParams layoutDialogParams;
        // && binds tighter than ||, so every 3.x release gets a wrap-content WebView centred
        // horizontally, while 4.4 gets one only in landscape. All other cases fill the frame.
        if(ver.startsWith("3.") || ver.startsWith("4.4") && "landscape".equals(orientation)) {
            layoutDialogParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL);
        } else {
            layoutDialogParams = layoutParams;
        }
        layout.addView(builtInWebView, layoutDialogParams);

        // The cast throws ClassCastException unless the activity implements FragmentHost.
        FragmentHost fragmentHost = (FragmentHost) activity;
        final String DUMMY_TAG = "dialog";
        FragmentTransaction fragmentTx = fragmentHost.getSupportFragmentManager().beginTransaction();
        Fragment fragPrev = fragmentHost.getSupportFragmentManager().findFragmentByTag(DUMMY_TAG);
        // Any fragment already tagged "dialog" is removed in the same transaction, so repeated
        // calls leave a single dialog. addToBackStack lets the back key undo the transaction.
        if (fragPrev != null) {
            fragmentTx.remove(fragPrev);
        }
        fragmentTx.addToBackStack(null);

        // Create and show the dialog.
        FragmentDialogBase newFragment = new FragmentDialogBase();
        Bundle bundle = new Bundle();
        // Read by FragmentDialogBase.
        bundle.putInt("style", DialogFragment.STYLE_NO_TITLE);

        // The layout and the style bundle are both set on the fragment before show commits the
        // transaction.
        newFragment.setContentLayout(layout);
        newFragment.setArguments(bundle);
        newFragment.show(fragmentTx, DUMMY_TAG);

        // As with the cross wall, loading starts on a separate thread once the dialog has been
        // requested.
        new Thread(new DialogContentLoader(this, activity, builtInWebView)).start();
    }

    @Override
    public final boolean isValid() {
        boolean isValid = true;
        if (arguments != null) {
            int mediaId = arguments.getInt("cross_media_id");
            if (mediaId <= 0) {
                Log.e("appdriver-log", "media ID is need"); isValid = false;
            }

            String orientation = arguments.getString("orientation");
            // Orientation must be exactly "landscape" or "portrait", and null fails.
            if (orientation != null &&
                    (orientation.equals("landscape") ||
                            orientation.equals("portrait"))) {
            } else {
                Log.e("appdriver-log", "orientation can not be : " + orientation); isValid=false;
            }
        }
        else {
            Log.e("appdriver-log", "no enough parameters"); isValid=false;
        }
        return isValid;
	}

}
