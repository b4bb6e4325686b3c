/*
 * Drives one whole agent session against an installed V3ME and prints every answer instead of
 * asserting it, which shows the raw result string of each command. The test is both the receiver's
 * observer and V3Ctl's observer, so bind, task and unbind callbacks print between the results. The
 * main looper is idled after V3Ctl is built, so the bind completes before the first command;
 * idling after the scan delivers its result broadcast.
 */
package com.telsarix.v3mobileclient.interfaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telsarix.v3mobileenterprise.V3ME;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent's side against the V3ME stand-in: mvn -B test -Dtest=V3CtlExample
 */
@RunWith(RobolectricTestRunner.class)
public class V3CtlExample implements V3CtlObserver {
	/**
	 * connect, write a profile and a policy, scan, read the scan's log and the version, launch V3ME
	 */
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		V3ME.install();
		V3CtlReceiver receiver = new V3CtlReceiver(app);
		receiver.registerV3CtlObserver(this);
		V3Ctl ctl = new V3Ctl(app, this);
		shadowOf(Looper.getMainLooper()).idle();	// binds: onClientBinded

		File profile = File.createTempFile("profile", ".dat");
		profile.deleteOnExit();
		// The profile has to be written before the policy, because the provider refuses policy,
		// auth and wifi-only rows until an mdm_profile row exists.
		Files.write(profile.toPath(), "{\"profile\":\"agent\"}".getBytes("UTF-8"));
		print("W_PROFILE", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_PROFILE, profile.getPath()));
		print("W_POLICY", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_POLICY, "{\"av\":{\"realtime\":\"on\"}}"));
		String scan = ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_AV_FSCAN);
		print("AV_FSCAN", scan);
		shadowOf(Looper.getMainLooper()).idle();
		// A task answers "0|<request code>", so split("\\|")[1] takes the code: "0|1" gives "1",
		// and the log request becomes "1|1".
		print("R_AVLOG", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_AVLOG, "1|" + scan.split("\\|")[1]));
		print("R_VER", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_VER));
		print("EXECUTE_V3ME", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_EXECUTE_V3ME));

		receiver.removeV3CtlObserver(this);
		ctl.close();
		// This idle lets the unbind that close started reach the observer, so onClientUnbinded
		// prints before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * print a call's result
	 * @param call command name
	 * @param result what RmCtlV3 returned
	 */
	private void print(String call, String result) {
		System.out.println(call + " -> " + result);
	}

	/**
	 * print a task's result
	 */
	@Override
	public void onFinishedTask(String requestCode, int result) {
		System.out.println("onFinishedTask(" + requestCode + ", " + result + ")");
	}

	/**
	 * bound to V3ME
	 */
	@Override
	public void onClientBinded() {
		System.out.println("onClientBinded");
	}

	/**
	 * unbound from V3ME
	 */
	@Override
	public void onClientUnbinded() {
		System.out.println("onClientUnbinded");
	}
}
