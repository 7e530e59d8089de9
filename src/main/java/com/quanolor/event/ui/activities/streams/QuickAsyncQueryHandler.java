/*
 * Gives the app a concrete AsyncQueryHandler, built straight from a ContentResolver, since the
 * framework class is abstract and cannot be created as it is.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

/**
 * A plain AsyncQueryHandler: the operations run on its worker thread and the results come back on
 * the thread that created it; subclasses override the on...Complete callbacks they need.
 */
public class QuickAsyncQueryHandler extends AsyncQueryHandler {

	public QuickAsyncQueryHandler(ContentResolver cr) {
		super(cr);
	}
}
