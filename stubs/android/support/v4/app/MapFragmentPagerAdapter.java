/*
 * Replacement for the support-library fork's android.support.v4.app.MapFragmentPagerAdapter (not
 * served): a pager adapter whose pages are MapFragments, added to and attached in the
 * MapFragmentActivity's fragment manager by the served support-v4 r7 FragmentPagerAdapter.
 */
package android.support.v4.app;

public abstract class MapFragmentPagerAdapter extends FragmentPagerAdapter {

	public MapFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public abstract MapFragment getItem(int position);
}
