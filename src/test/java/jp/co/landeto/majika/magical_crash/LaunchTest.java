/*
 * Checks the tree a fresh launch builds: a plain View first and adsView second in the content
 * frame, an ADG banner in the adg container, adCover as adsView's last child, and Core bound to
 * the app's Application.
 */
package jp.co.landeto.majika.magical_crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.socdm.d.adgeneration.ADG;

import jp.co.landeto.app.core.Core;

import org.junit.Test;

public class LaunchTest extends GameTest {
	@Test
	public void launchShowsGameViewBannerAndCover() {
		ViewGroup content = (ViewGroup) app.findViewById(android.R.id.content);
		assertSame(View.class, content.getChildAt(0).getClass());
		assertSame(MagicaPop.adsView, content.getChildAt(1));
		assertTrue(((ViewGroup) app.findViewById(R.id.adg)).getChildAt(0) instanceof ADG);
		assertSame(MagicaPop.adCover, MagicaPop.adsView.getChildAt(MagicaPop.adsView.getChildCount() - 1));
		assertSame(app.getApplication(), Core.getCoreInstance().getApplication());
	}
}
