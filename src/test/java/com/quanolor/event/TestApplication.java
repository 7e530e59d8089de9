/*
 * Returns null from the menu, navigator and Flurry provider factories, so the application can
 * start in tests without those providers.
 */
package com.quanolor.event;

import com.quanolor.event.apps.IActivityNavigator;
import com.quanolor.event.apps.IFlurryProvider;
import com.quanolor.event.apps.IMenuProvider;

/**
 * EventsApplication without the FreeTime screens, menu and analytics, for the tests of the
 * network and store code.
 */
public class TestApplication extends EventsApplication {

	@Override
	protected IMenuProvider createMenuProvider() {
		return null;
	}

	@Override
	protected IActivityNavigator createActivityNavigator() {
		return null;
	}

	@Override
	protected IFlurryProvider createFlurryProvider() {
		return null;
	}
}
