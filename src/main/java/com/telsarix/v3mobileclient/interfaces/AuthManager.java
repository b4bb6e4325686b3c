/*
 * Supplies one shared object whose native code produces the authentication key that V3Ctl puts
 * into every provider insert and service call. getInstance initializes the native side once, under
 * a class lock, with the caller's package name. If the library did not load or initialization
 * throws, it returns null and tries again on the next call.
 */
package com.telsarix.v3mobileclient.interfaces;

import android.content.Context;

/**
 * DESCRIPTION
 *      authentication manager
 */
public class AuthManager {
	static {
		try {
			System.loadLibrary("authmanager");
		} catch (Throwable e) {
			;
		}
	}
	
	private native int initAuth(String aName);
	private native String createAuthKey();
	
	private static volatile AuthManager instance = null;
	
	/**
	 * Get an instance of AuthManager 
	 * @param aCtx : Application's context
	 * @return AuthManager : NULL if failed 
	 */
	public static AuthManager getInstance(Context aCtx) {
		if (instance == null) {
			synchronized (AuthManager.class) {
				if (instance == null) {
					AuthManager auth = new AuthManager();
					try {
						auth.initAuth(aCtx.getPackageName());
						instance = auth;
					} catch (Exception | UnsatisfiedLinkError e) {
						instance = null;
					}
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * generate a authentication key
	 * @return String : null if failed
	 */
	public String getAuthKey() {
		return createAuthKey();
	}
	
	private AuthManager() {
		
	}
}
