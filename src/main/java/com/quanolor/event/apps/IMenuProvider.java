/*
 * Supplies the menu entries, plus int values for their icons, texts and active icons.
 */
package com.quanolor.event.apps;

import com.quanolor.event.ui.activities.menu.MenuEnum;

public interface IMenuProvider {

    MenuEnum[] getItemsMenu();

    int[] getItemsIcons();

    int[] getItemsTexts();

    int[] getItemsActiveIcons();
}
