/*
 * Wraps a MenuView, forwarding lifecycle and menu calls to it. The view is created in onCreateView
 * and given the activity in onActivityCreated, so methods that can run before creation check it
 * for null first.
 */
package com.quanolor.event.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuView;

public class MenuFragment extends Fragment {

	private MenuView view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view = new MenuView(inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		view.onActivityCreated(getActivity());
	}

	/**
	 * Resets the stored last-notification time before closing the popup, and only while attached
	 * to an activity.
	 */
	public void closePopup() {
		if (getActivity() != null) {
			Storage.resetLastNotificationTime(getActivity());
		}
		if (view != null) {
			view.closePopup();
		}
	}

	public void updateMenuCounters() {
		if (view != null) {
			view.updateMenuCounters();
		}
	}
	
	public void resetUpdates() {
		if (view == null) {
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (view != null) {
			view.onResume();
		}
	}
	
	@Override
	public void onPause() {
		if (view != null) {
			view.onPause();			
		}
		super.onPause();
	}
}
