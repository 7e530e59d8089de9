/*
 * Callbacks the host activity gives the side menu to report selections, name the current entry and
 * toggle the updates indicator.
 */
package com.quanolor.event.ui.activities.menu;

public interface MenuSupportActivity {

    public void onMenuSelected(MenuEnum selectedMenuItem);

    public void closeMenu();

    public void hideUpdatesIndicator();

    public void showUpdatesIndicator();

    public void openMenu();

    public MenuEnum getCurrentMenuItem();
}
