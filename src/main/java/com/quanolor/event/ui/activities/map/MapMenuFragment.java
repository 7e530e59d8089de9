/*
 * Menu page of BaseMapActivity's pager, which passes lifecycle and menu calls on to a MenuView.
 */
package com.quanolor.event.ui.activities.map;

import android.os.Bundle;
import android.support.v4.app.MapFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuView;

public class MapMenuFragment extends MapFragment {
    private MenuView view;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The view exists only after this runs, so every later method checks it for null before
        // using it.
        return view = new MenuView( inflater );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        view.onActivityCreated( getActivity() );
    }

    /**
     * Resets the stored last notification time only while attached to an activity, then closes the
     * view's popup if the view exists.
     */
    public void closePopup() {
        if( getActivity() != null ) {
            Storage.resetLastNotificationTime( getActivity() );
        }
        if( view != null ) {
            view.closePopup();
        }
    }

    public void updateMenuCounters() {
        if( view != null ) {
            view.updateMenuCounters();
        }
    }

    public void resetUpdates() {
        if( view == null ) {
        }
    }

    public void updateBublePostition() {
        if( view != null ) {
            view.updateBublePostition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if( view != null ) {
            view.onResume();
        }
    }

    @Override
    public void onPause() {
        if( view != null ) {
            view.onPause();
        }
        super.onPause();
    }
}
