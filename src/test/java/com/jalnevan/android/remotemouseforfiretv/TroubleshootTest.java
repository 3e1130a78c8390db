/*
 * Runs TroubleshootActivity's checks against a stub ADB daemon and mouse proxy on this machine,
 * with the real NetworkServiceTv on the same host, and reads back each check's row. Setup waits
 * for the service's own proxy start and clears the ADB log. After that, proxyStartSent() reveals
 * only starts sent by the checks or by PhoneStatusTask. Each test breaks one part of the Fire TV
 * side, the proxy or ADB, and asserts how the run reports it and whether it stops or repairs it.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import firetvstub.AdbDaemon;
import firetvstub.MouseProxy;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone side's checks against a Fire TV side (input service and stand-ins) at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AndroidHost host;
    private AdbDaemon adb;
    private MouseProxy proxy;

    @Before
    public void startFireTvSide() throws Exception {
        // The daemon on 5555 keeps its files under the temp folder and records each request it
        // receives in adb.log.
        adb = new AdbDaemon(5555, tmp.getRoot()).start();
        proxy = new MouseProxy(9445).start();
        host = new AndroidHost(false);
        host.app.startService(new Intent(host.app, NetworkServiceTv.class));
        // the service's own start-up work over ADB is done before the checks begin
        assertTrue(host.waitFor(this::proxyStartSent, 10000));
        adb.log.clear();
        // The IP is stored only after the service is up, pointing the checks at 127.0.0.2.
        Prefs.putString(host.app, "pref_key_device_ip", "127.0.0.2");
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.shutdown();
        }
        adb.close();
        proxy.close();
        // Waits for port 9446 to be free so the next test's service can bind it again.
        AndroidHost.waitUntilFree(9446);
    }

    private boolean proxyStartSent() {
        // True once the ADB log holds the line that starts the proxy, which begins by creating the
        // helper folder.
        return adb.log.stream().anyMatch(line -> line.startsWith("WRTE mkdir -p /data/local/tmp/.remotemouse/;"));
    }

    private TroubleshootActivity runChecks(String endStatus) {
        TroubleshootActivity activity = Robolectric.buildActivity(TroubleshootActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.textViewTroubleshootStatus);
        // Waits up to 40 s for the final status; the current status text is the failure message,
        // so a stalled run shows where it stopped.
        assertTrue(status.getText().toString(), host.waitFor(() -> status.getText().toString().equals(endStatus), 40000));
        return activity;
    }

    private static String row(TroubleshootActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewTroubleshoot);
        CheckItem item = (CheckItem) list.getAdapter().getItem(position);
        return item.title + " | " + item.sub1 + " | " + item.sub2;
    }

    @Test
    public void allSevenChecksPassAgainstARunningFireTv() {
        TroubleshootActivity activity = runChecks("ok");
        String[] expected = {
            "Checking Fire TV IP Address | Fire TV IP: 127.0.0.2 | OK",
            "Checking network connection | Connected | OK",
            "Checking if ADB is enabled | ADB is enabled on Fire TV | OK",
            "Checking if ADB responds | ADB is responding on Fire TV | OK",
            "Checking app install(local) | Version 1.20 is installed | OK",
            "Checking app install(Fire TV) | Version 1.20 is installed | OK",
            "Checking app status(Fire TV) | robolectric - 1.20 - Started | OK",
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], row(activity, i));
        }
        // A run against a running proxy must send no start; Refresh then runs the checks again,
        // seen through the directory listing it requests over ADB.
        assertFalse(proxyStartSent());
        adb.log.clear();
        activity.findViewById(R.id.buttonTroubleshootRefresh).performClick();
        assertTrue(host.waitFor(() -> adb.log.contains("OPEN shell:ls -la"), 20000));
    }

    @Test
    public void aStoppedProxyIsReportedAndForceStarted() throws Exception {
        proxy.close();
        TroubleshootActivity activity = runChecks("issue detected");
        // With the proxy closed, the seventh row reports the service as starting, and the run ends
        // as "issue detected" rather than "failed".
        assertEquals("Checking app status(Fire TV) | robolectric - 1.20 - Starting | Error - Fire TV service starting.",
                row(activity, 6));
        // The run itself sends the proxy start; the log is then cleared so the force-start item
        // must send it once more.
        assertTrue(host.waitFor(this::proxyStartSent, 10000));
        adb.log.clear();
        shadowOf(activity).clickMenuItem(R.id.action_troubleshoot_force_start);
        assertTrue(host.waitFor(this::proxyStartSent, 10000));
    }

    @Test
    public void withoutAdbTheThirdCheckFailsAndTheRunStops() throws Exception {
        adb.close();
        TroubleshootActivity activity = runChecks("failed");
        assertEquals("Checking if ADB is enabled | Please verify 'ADB Debugging' is enabled on the Fire TV. "
                + "Settings - Developer options - ADB Debugging: Enabled | FAILED", row(activity, 2));
        // Only three rows exist, so a failed check ends the run without adding the later checks.
        assertEquals(3, ((ListView) activity.findViewById(R.id.listViewTroubleshoot)).getAdapter().getCount());
    }

    @Test
    public void phoneStatusTaskStartsTheProxyOnlyWhenItIsNotRunning() throws Exception {
        // each status query and its answer let go of their sockets
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            new PhoneStatusTask(host.app).run();
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 5);
        // After 3 s of host time with the proxy still up, no start may have been sent; once the
        // proxy is closed, a single run must send it.
        host.runFor(3000);
        assertFalse(proxyStartSent());
        proxy.close();
        new PhoneStatusTask(host.app).run();
        assertTrue(host.waitFor(this::proxyStartSent, 10000));
    }
}
