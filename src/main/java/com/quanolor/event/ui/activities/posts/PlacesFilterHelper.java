/*
 * Builds SQL WHERE fragments that filter places by a category id, by a name substring, or by both,
 * and returns null when no filter applies.
 */
package com.quanolor.event.ui.activities.posts;

import android.text.TextUtils;

public class PlacesFilterHelper {


  private static String getCategorySelection(String categoryFilterFieldName, int filterCategory) {
    String selection = null;
    // A category of 0 means no category filter; the column name _category_id is fixed.
    if ((filterCategory == 0)) {
      selection = null;
    } else {
      selection = "_category_id=" + filterCategory;
    }
    return selection;
  }

  private static String getTextSelection(String textFilterFieldName, String textFilter) {

    String selection = null;
    if (TextUtils.isEmpty(textFilter)) {
      selection = null;
    } else {
      // quotes are doubled so the text stays inside the SQL string literal
      selection = textFilterFieldName + " LIKE '%" + textFilter.replace("'", "''") + "%'";
    }
    return selection;
  }

  /**
   * Joins the two fragments with "and" when both exist, or returns whichever is non-null. For
   * example, category 3 and text "bar" on field name give "_category_id=3 and name LIKE '%bar%'";
   * category 0 with empty text gives null.
   */
  public static String getFilterSelection(String categoryFilterFieldName, String textFilterFieldName,
      int filterCategory, String textFilter) {

    String selection = null;

    String categorySel = getCategorySelection(categoryFilterFieldName, filterCategory);
    String textSel = getTextSelection(textFilterFieldName, textFilter);

    if ((categorySel != null) && (textSel != null)) {
      selection = categorySel + " and " + textSel;
    } else if (categorySel != null) {
      selection = categorySel;
    } else if (textSel != null) {
      selection = textSel;
    }

    return selection;
  }
  
  /**
   * Text-only form; it returns null for empty text.
   */
  public static String getFilterSelection(String textFilterFieldName,  String textFilter) {    
    return getTextSelection(textFilterFieldName, textFilter);   
  }

}
