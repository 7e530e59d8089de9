package com.quanolor.freetime;

import static org.junit.Assert.assertTrue;

import com.quanolor.event.ui.activities.LoginActivity;
import com.quanolor.event.ui.activities.SplashActivity;

import org.junit.Test;

/**
 * Issue 9: the start from the launcher, sign-in by Facebook and e-mail, registration, the tour.
 */
public class StartTest extends AppTestBase {

	@Test
	public void withNoTokenTheStartOpensTheLoginScreen() throws Exception {
		launch(SplashActivity.class);

		LoginActivity login = current(LoginActivity.class);
		System.out.println(texts(login));
		screenshot(login, "login");
		assertTrue(activities().get(0) instanceof SplashActivity);
	}
}
