/*
 * Replacement for the support-library fork's android.support.v4.app.MapFragment (a fragment
 * hosted by MapFragmentActivity; the fork is not served). It is a Fragment of the served
 * support-v4 r7 jar, so getActivity() is the hosting MapFragmentActivity.
 */
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * Requests started here reach the host under the caller's raw code, whereas the support Fragment
 * packs its own index into the code's upper 16 bits.
 */
public class MapFragment extends Fragment {
	private static final String KEY_STATE_SAVED = "android.support.v4.app.MapFragment.saved";

	/**
	 * Starts the activity from the host with the request code as given, so the result reaches the
	 * host activity's onActivityResult under that same code (the stream pages' hosts read it
	 * there), not this fragment's.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (getActivity() == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * Keeps a page's saved state from being empty: the r7 fragment manager writes the user-visible
	 * hint of a page the ViewPager is not showing into that state, and fails when it is empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_STATE_SAVED, true);
	}
}
