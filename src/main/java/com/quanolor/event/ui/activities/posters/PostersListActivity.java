/*
 * Declares a class with no members and no supertype other than Object.
 */
package com.quanolor.event.ui.activities.posters;

public class PostersListActivity {
}
