package com.meldadex.fil;

import android.app.Fragment;

public abstract class MyFragment extends Fragment {
	/**
	 * Called on back. True when the fragment handled back itself, false to let the activity pop it.
	 */
	public abstract boolean backHandled();
}
