/*
 * Runs AuthManager inside a Robolectric application and checks both the prefix and the freshness
 * of the key it hands out.
 */
package com.telsarix.v3mobileclient.interfaces;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
	/**
	 * the native library makes a new key from the package name each time
	 */
	@Test
	public void makesNewKeysFromThePackageName() {
		Context ctx = RuntimeEnvironment.getApplication();
		AuthManager auth = AuthManager.getInstance(ctx);
		String key = auth.getAuthKey();

		// The key itself is the assertion message, so a failed prefix check prints the key that
		// was produced.
		assertTrue(key, key.startsWith("com.telsarix.v3mobileclient.agent:"));
		// A second call on the same instance must return a different string, so a cached key would
		// fail here.
		assertNotEquals(key, auth.getAuthKey());
	}
}
