/*
 * Runs one launch of the app through the shared harness and reports where it ends. It asks the
 * package manager for the launcher intent, pushes that intent onto the harness's back stack and
 * lets all work settle. It then takes whatever activity is on top, prints its class and visible
 * texts, and saves its drawn window as a PNG.
 */
package com.quanolor.freetime;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;

/**
 * Starts the app as its host here runs it: the backend replacement on 127.0.0.1:8089, Robolectric
 * with the manifest's FreeTimeApplication, then the launcher activity, left to go as far as it goes
 * by itself. Prints the screen it reached with its visible texts and saves a picture of it in
 * target/screens/start.png. Not a test of the suite (its name does not end in Test); run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names a launcher activity", launcher);
		launch(launcher);

		Activity screen = current();
		assertNotNull("the app left no screen open", screen);
		File picture = screenshot(screen, "start");
		System.out.println("FreeTime reached " + screen.getClass().getName() + ": " + texts(screen));
		System.out.println("Picture: " + picture.getAbsolutePath());
	}
}
