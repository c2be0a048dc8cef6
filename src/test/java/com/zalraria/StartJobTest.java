package com.zalraria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotNull;

import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.UserGuideActivity;

import org.junit.Test;

/** The splash checks for an update at the backend and goes on to the login screen. */
public class StartJobTest extends JobTestBase {

	@Test
	public void splashChecksForUpdateThenOpensLogin() {
		LoadingActivity splash = start(LoadingActivity.class);
		next(splash, UserGuideActivity.class); // first run
		LoginActivity login = next(splash, LoginActivity.class);
		assertNotNull(server.last("checkVersion"));
		assertNotNull(login.findViewById(R.id.edit_password));
	}
}
