/*
 * Configures the shared events application as the plans-only variant. The static block sets global
 * flags and analytics setup once, when the class loads and before any instance exists. The three
 * factory methods supply this app's navigator, analytics provider and menu implementations.
 */
package com.quanolor.freetime;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Glomper;
import com.quanolor.event.apps.IActivityNavigator;
import com.quanolor.event.apps.IFlurryProvider;
import com.quanolor.event.apps.IMenuProvider;
import com.quanolor.event.flurry.FlurryUtils;

public class FreeTimeApplication extends EventsApplication {

	static {
		FlurryUtils.API_KEY = "FLURRY_API_KEY_PLACEHOLDER";
		
		SUPPORT_STORY = false;
		SUPPORT_EVENTS = false;
		SUPPORT_PLANS = true;
		
		DEFAULT_SEARCH_RADIUS = 30000;
		
		SUPPORT_MENU_USER_NAM = false;
		Glomper.init("1.0", "AndroidFreeTime", false);
	}
	
	protected IActivityNavigator createActivityNavigator() {
		return new ActivityNavigatorIml();
	}
	
	protected IFlurryProvider createFlurryProvider() {
		return new FlurryProviderImp();
	}
	
	protected IMenuProvider createMenuProvider() {
		return new MenuProviderImp();
	}
}
