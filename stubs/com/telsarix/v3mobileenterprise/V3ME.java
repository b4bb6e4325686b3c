/*
 * Stand-in for installing V3ME (package com.telsarix.v3mobileenterprise, another app, not rebuilt here) on the
 * device: puts its package with a launcher activity, its datahandler provider and its CommandHandler service
 * into Robolectric's host.
 */
package com.telsarix.v3mobileenterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.telsarix.v3mobileclient.interfaces.CommandHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class V3ME {
	public static final String PACKAGE = "com.telsarix.v3mobileenterprise";
	public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

	/**
	 * install V3ME: its launcher activity, its provider and its bindable service. Binding is asynchronous:
	 * idle the main looper after creating V3Ctl.
	 * @return the provider, holding the rows written
	 * @throws Exception if the launcher activity is not installed
	 */
	public static DataHandler install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packMgr = shadowOf(app.getPackageManager());
		packMgr.addActivityIfNotPresent(LAUNCHER);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packMgr.addIntentFilterForActivity(LAUNCHER, filter);
		CommandHandler service = Robolectric.setupService(CommandHandler.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(PACKAGE, CommandHandler.class.getName()), service.onBind(null));
		return Robolectric.setupContentProvider(DataHandler.class, DataHandler.AUTHORITY);
	}

	/**
	 * no instances
	 */
	private V3ME() {
	}
}
