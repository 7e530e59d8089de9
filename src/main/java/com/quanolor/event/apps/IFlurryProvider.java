/*
 * Lets an app variant choose the screen names that FlurryUtils reports for its activities.
 */
package com.quanolor.event.apps;

import java.util.HashMap;

public interface IFlurryProvider {

    /**
     * FlurryUtils calls this once per process, with an empty map for the implementation to fill.
     */
    void initActionMap(HashMap<Class, String> screens);
}
