package net.jalnedor.appdriver.sdk.compress;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog fragment showing the layout it was given, in the DialogFragment style of its "style"
 * argument.
 */
public class FragmentDialogBase extends DialogFragment {
	private View contentLayout;

	public void setContentLayout(View contentLayout) {
		this.contentLayout = contentLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "style" argument must be set before creation, or getArguments() is null and this
		// throws. Theme 0 keeps the style's default theme.
		setStyle(getArguments().getInt("style"), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is returned as set. Without a prior setContentLayout the fragment has no
		// view.
		return contentLayout;
	}
}
