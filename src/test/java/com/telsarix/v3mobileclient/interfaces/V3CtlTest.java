/*
 * Checks V3Ctl's command results against an installed V3ME whose provider keeps every written row
 * in memory, with exact result strings: "0" or "0|value" on success and "-1|errno" on refusal.
 * Each test calls connect(), which installs the service and the provider, builds V3Ctl and idles
 * the main looper so the bind completes before the first command. One shared observer appends
 * bind, unbind and task callbacks to heard in the order they arrive, so the ordering assertions
 * compare whole lists. Written rows are read back through the provider's public tables map.
 */
package com.telsarix.v3mobileclient.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.telsarix.v3mobileenterprise.DataHandler;
import com.telsarix.v3mobileenterprise.V3ME;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class V3CtlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/** what the observer heard */
	private final List<String> heard = new ArrayList<>();
	private final V3CtlObserver observer = new V3CtlObserver() {
		/** records the request code and result */
		public void onFinishedTask(String requestCode, int result) {
			heard.add(requestCode + "=" + result);
		}

		/** records the bind */
		public void onClientBinded() {
			heard.add("binded");
		}

		/** records the unbind */
		public void onClientUnbinded() {
			heard.add("unbinded");
		}
	};
	/** V3ME's provider */
	private DataHandler provider;

	/**
	 * install V3ME and connect to it
	 * @return connected V3Ctl
	 */
	private V3Ctl connect() throws Exception {
		provider = V3ME.install();
		V3Ctl ctl = new V3Ctl(app, observer);
		// Without this idle the bind is still pending and commands are refused with 406, as
		// refusesWithoutV3meAndBeforeTheBind expects.
		shadowOf(Looper.getMainLooper()).idle();
		return ctl;
	}

	/**
	 * the first row V3ME's provider keeps in a table
	 * @param table table name
	 * @return the row
	 */
	private ContentValues row(String table) {
		// A table that was never written is absent from the map, so get returns null and this
		// throws a NullPointerException; rows keep their insertion order.
		return provider.tables.get(table).get(0);
	}

	/**
	 * binds V3ME, then unbinds on close
	 */
	@Test
	public void bindsAndUnbinds() throws Exception {
		V3Ctl ctl = connect();
		// connect() has already idled, so the bind is the only callback heard so far.
		assertEquals(Arrays.asList("binded"), heard);

		ctl.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("binded", "unbinded"), heard);
	}

	/**
	 * no V3ME, then V3ME not bound yet
	 */
	@Test
	public void refusesWithoutV3meAndBeforeTheBind() throws Exception {
		// Nothing is installed yet, so this V3Ctl has no V3ME to reach and INIT gives 404.
		assertEquals("-1|404", new V3Ctl(app, observer).RmCtlV3(V3Ctl.RMCTLV3_CMD_INIT));

		// V3ME is installed, but without an idle the bind has not completed, so the same command
		// gives 406.
		V3ME.install();
		assertEquals("-1|406", new V3Ctl(app, observer).RmCtlV3(V3Ctl.RMCTLV3_CMD_INIT));
	}

	/**
	 * init succeeds once V3ME is bound
	 */
	@Test
	public void initialises() throws Exception {
		assertEquals("0", connect().RmCtlV3(V3Ctl.RMCTLV3_CMD_INIT));
	}

	/**
	 * a service command gets V3ME's answer
	 */
	@Test
	public void sendsServiceCommands() throws Exception {
		assertEquals("0", connect().RmCtlV3(V3Ctl.RMCTLV3_CMD_ROOTCHECK));
	}

	/**
	 * a task answers its request code
	 */
	@Test
	public void startsTasks() throws Exception {
		// The service numbers tasks from 1 per CommandHandler instance, and each install creates a
		// new one, so the first task answers 0|1.
		assertEquals("0|1", connect().RmCtlV3(V3Ctl.RMCTLV3_CMD_AV_FSCAN));
	}

	/**
	 * settings are written with the auth key; a missing parameter or profile is refused
	 */
	@Test
	public void writesSettings() throws Exception {
		V3Ctl ctl = connect();
		// An empty string counts as a missing parameter and gives 401.
		assertEquals("-1|401", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_EMAIL, ""));
		// No profile row exists yet, so the provider rejects the policy insert, and V3Ctl is
		// expected to report 202.
		assertEquals("-1|202", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_POLICY, "{}"));

		File profile = folder.newFile();
		// One byte is enough: the later writes only need an mdm_profile row to exist.
		Files.write(profile.toPath(), new byte[] {1});
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_PROFILE, profile.getPath()));
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_POLICY, "{\"a\":1}"));
		// Each auth write appends a row to mdm_auth: "0" is expected to become row 0 with
		// auth_success yes, and "1" row 1 with no.
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_AUTH, "0"));
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_AUTH, "1"));
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_EMAIL, "me@telsarix.com"));

		assertEquals("{\"a\":1}", row("mdm_policy").getAsString("aggregation"));
		assertTrue(row("mdm_auth").getAsString("aggregation").contains("\"auth_success\":\"yes\""));
		assertTrue(provider.tables.get("mdm_auth").get(1).getAsString("aggregation").contains("\"auth_success\":\"no\""));
		assertTrue(row("mdm_wifionly_id").getAsString("aggregation").contains("\"email_address\":\"me@telsarix.com\""));
		// The authentication column carries the auth key, which must begin with the application's
		// package name.
		assertTrue(row("mdm_policy").getAsString("authentication").startsWith(app.getPackageName()));
	}

	/**
	 * the profile file's bytes go in as a blob; an unreadable path is refused
	 */
	@Test
	public void writesTheProfile() throws Exception {
		V3Ctl ctl = connect();
		// A zero byte and 0xff are included so the check shows the file's bytes are stored
		// unchanged as a blob.
		byte[] data = {'P', 0, 'r', (byte) 0xff};
		File profile = folder.newFile();
		Files.write(profile.toPath(), data);

		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_PROFILE, profile.getPath()));
		assertArrayEquals(data, row("mdm_profile").getAsByteArray("aggregation"));
		// A path that does not exist is refused with 401, the same code as an empty parameter.
		assertEquals("-1|401", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_W_PROFILE, profile.getPath() + ".none"));
	}

	/**
	 * a task's log by type and request code; unknown and unreadable types are refused
	 */
	@Test
	public void readsLogs() throws Exception {
		V3Ctl ctl = connect();
		// FSCAN gets request code 1 and UPDATE gets 2; each adds an av_manual_log row whose
		// aggregation is requestcode:command:result.
		ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_AV_FSCAN);
		ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_UPDATE);

		// With "|2" the provider keeps only rows whose reqcode is 2; with no code it joins every
		// entry with commas, in insertion order.
		assertEquals("0|2:9:0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_AVLOG, "1|2"));
		assertEquals("0|1:7:0,2:9:0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_AVLOG, "1"));
		// An unknown numeric log type gives 303, while a type that is not a number gives 401.
		assertEquals("-1|303", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_AVLOG, "9|1"));
		assertEquals("-1|401", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_R_AVLOG, "x|1"));
	}

	/**
	 * V3ME's version
	 */
	@Test
	public void readsTheVersion() throws Exception {
		assertEquals("0|" + DataHandler.VERSION, connect().RmCtlV3(V3Ctl.RMCTLV3_CMD_R_VER));
	}

	/**
	 * V3ME's launcher activity is started; without one the launch fails
	 */
	@Test
	public void launchesV3me() throws Exception {
		V3Ctl ctl = connect();
		assertEquals("0", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_EXECUTE_V3ME));
		// The launch is recorded as a started activity, and its component must be V3ME's launcher.
		assertEquals(V3ME.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());

		// Once the launcher activity is removed, the launch is expected to fail with 399.
		shadowOf(app.getPackageManager()).removeActivity(V3ME.LAUNCHER);
		assertEquals("-1|399", ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_EXECUTE_V3ME));
	}

	/**
	 * an unknown command is refused
	 */
	@Test
	public void refusesUnknownCommands() throws Exception {
		// A command number that matches no case gives 303, the same code as an unknown log type.
		assertEquals("-1|303", connect().RmCtlV3(99));
	}

	/**
	 * an observer that records only results, under a name
	 * @param name its name
	 * @return the observer
	 */
	private V3CtlObserver named(String name) {
		// The name prefixes each entry, so the shared heard list shows which observer received
		// which broadcast.
		return new V3CtlObserver() {
			/** records the name, request code and result */
			public void onFinishedTask(String requestCode, int result) {
				heard.add(name + " " + requestCode + "=" + result);
			}

			/** not recorded */
			public void onClientBinded() {
			}

			/** not recorded */
			public void onClientUnbinded() {
			}
		};
	}

	/**
	 * a task's result broadcast reaches each observer once, until it is removed
	 */
	@Test
	public void hearsResultsUntilRemoved() throws Exception {
		// Two receivers are created so the test can check that each one dispatches every broadcast
		// to its own observers.
		V3CtlReceiver receiver = new V3CtlReceiver(app);
		V3CtlReceiver other = new V3CtlReceiver(app);
		V3Ctl ctl = connect();

		receiver.registerV3CtlObserver(observer);
		receiver.registerV3CtlObserver(named("a"));
		other.registerV3CtlObserver(named("b"));
		ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_AV_DSCAN);
		shadowOf(Looper.getMainLooper()).idle();
		// Removing the observer from receiver must leave "a" on the same receiver and "b" on the
		// other still registered.
		receiver.removeV3CtlObserver(observer);
		ctl.RmCtlV3(V3Ctl.RMCTLV3_CMD_AV_DSCAN);
		shadowOf(Looper.getMainLooper()).idle();

		// The first scan (request 1) is expected to reach observer, then a, then b; after the
		// removal the second scan (request 2) reaches only a and b.
		assertEquals(Arrays.asList("binded", "1=0", "a 1=0", "b 1=0", "a 2=0", "b 2=0"), heard);
	}
}
