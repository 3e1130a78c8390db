/*
 * Runs NetworkServiceTv and OverlayService22 on a Fire TV-side host against a stub ADB daemon on
 * 5555 and a stub mouse proxy on 9445, and drives them as the phone would. Requests go as UDP
 * datagrams to port 9444 and TCP requests to 9446. Pointer commands are checked through the lines
 * the proxy logs, key and text commands through the ADB daemon's log, and queries through the UDP
 * and TCP answers. The display size read at setup is the range the pointer is clamped to.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import firetvstub.AdbDaemon;
import firetvstub.MouseProxy;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TvServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AndroidHost host;
    private AdbDaemon adb;
    private MouseProxy proxy;
    /**
     * Read from the default display at setup and used to predict centred and clamped coordinates.
     */
    private int width, height;

    @Before
    public void startServices() throws Exception {
        adb = new AdbDaemon(5555, tmp.getRoot()).start();
        proxy = new MouseProxy(9445).start();
        host = new AndroidHost(true);
        host.app.startService(new Intent(host.app, NetworkServiceTv.class));
        host.app.startService(new Intent(host.app, OverlayService22.class));
        // host.step lets both services run their start-up work before any test sends to them.
        host.step();
        WindowManager windowManager = (WindowManager) host.app.getSystemService(android.content.Context.WINDOW_SERVICE);
        width = windowManager.getDefaultDisplay().getWidth();
        height = windowManager.getDefaultDisplay().getHeight();
    }

    @After
    public void stopServices() throws Exception {
        if (host != null) {
            host.shutdown();
        }
        adb.close();
        proxy.close();
        AndroidHost.waitUntilFree(9446);
    }

    /** Sends a command to the input service, lets the main looper run it, and returns the proxy's newest line. */
    private String command(String text) throws Exception {
        int before = proxy.log.size();
        send(text, false);
        // Waits at most 400 ms for a new proxy line; commands that log nothing, such as MA and MR,
        // time out and return the previous newest line, or "" on an empty log, which callers
        // ignore.
        host.waitFor(() -> proxy.log.size() > before, 400);
        return proxy.log.isEmpty() ? "" : proxy.log.get(proxy.log.size() - 1);
    }

    private String send(String text, boolean answer) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            // Sent from a fresh ephemeral socket, so any reply comes back to this socket; the 3 s
            // timeout bounds the wait for it.
            socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"), 9444));
            if (!answer) {
                return null;
            }
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength());
        }
    }

    private static String askTcp(String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 9446)) {
            socket.getOutputStream().write(text.getBytes());
            InputStream in = socket.getInputStream();
            // Reads until the service closes the connection, so each request yields one whole
            // answer.
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void pointerMovesIsPlacedClampedAndTapsThroughTheProxy() throws Exception {
        // Trace: MA 0.5,0.5 puts the pointer at (width/2, height/2); MR 10,-20 moves it to
        // (width/2+10, height/2-20); a huge MR clamps it to (width, height), where MH sends a long
        // tap through cinput; MR -100000,0 clamps x to 0, and ML 600,-50 then swipes from (0,
        // height) to (600, height-50).
        command("MA:::0.5:::0.5");
        assertEquals("/system/bin/input touchscreen tap " + width / 2 + " " + height / 2, command("MS"));
        command("MR:::10:::-20");
        assertEquals("/system/bin/input touchscreen tap " + (width / 2 + 10) + " " + (height / 2 - 20), command("MS"));
        command("MR:::100000:::100000");
        assertEquals("/data/local/tmp/.remotemouse/cinput touchscreen taplong " + width + " " + height, command("MH"));
        command("MR:::-100000:::0");
        assertEquals("/system/bin/input touchscreen swipe 0 " + height + " 600 " + (height - 50), command("ML:::600:::-50"));
    }

    @Test
    public void badInputChangesNothingAndTheServiceKeepsAnswering() throws Exception {
        command("MA:::0.25:::0.25");
        // Malformed MR, MA and ML are dropped without moving the pointer, so the tap stays at the
        // quarter point and the service still answers VERSION.
        command("MR:::x");
        command("MA:::y:::1");
        command("ML:::1");
        assertEquals("/system/bin/input touchscreen tap " + width / 4 + " " + height / 4, command("MS"));
        assertEquals("1.20", send("VERSION", true));
    }

    @Test
    public void keysAndTextReachAdbAsInputCommands() throws Exception {
        send("KE:::22", false);
        send("KC:::67", false);
        send("KT:::it's", false);
        send("AA", false);
        // KE sends its code quoted, KC sends the key's name from keyCodeToString, and KT wraps the
        // text in single quotes with each inner quote written as '\'' for the shell; AA opens the
        // manage-applications settings on the host itself.
        assertTrue(host.waitFor(() -> adb.log.contains("OPEN shell:/system/bin/input keyevent '22'")
                && adb.log.contains("OPEN shell:/system/bin/input keyevent " + KeyEvent.keyCodeToString(67))
                && adb.log.contains("OPEN shell:/system/bin/input text 'it'\\''s'"), 5000));
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void versionAndStatusAreAnsweredOverUdpAndTcp() throws Exception {
        // The same status line is answered over UDP and, with CRLF appended, over TCP; its last
        // field turns false once the proxy is closed.
        String status = "robolectric:::35:::1.20:::120:::true:::true:::true";
        assertEquals("1.20", send("VERSION", true));
        assertEquals(status, send("STATUS", true));
        assertEquals("1.20\r\n", askTcp("VERSION"));
        assertEquals(status + "\r\n", askTcp("STATUS"));
        proxy.close();
        assertEquals("robolectric:::35:::1.20:::120:::true:::true:::false", send("STATUS", true));
    }

    @Test
    public void watchdogHidesTheIdlePointerAndMdShowsIt() throws Exception {
        // The first view held by the window manager is taken as the pointer overlay.
        View pointer = ((ShadowWindowManagerImpl) Shadow.extract(
                host.app.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews().get(0);
        // Left idle, the pointer is hidden within 25 s; an MD datagram shows it again within 2 s.
        assertTrue(host.waitFor(() -> pointer.getVisibility() == View.GONE, 25000));
        send("MD", false);
        assertTrue(host.waitFor(() -> pointer.getVisibility() == View.VISIBLE, 2000));
    }

    @Test
    public void helperFilesArePushedAndTheProxyStartedAtStart() {
        // The daemon keeps pushed files under its temp root, so the device path appears below it;
        // the wait covers the helper files and the dalvik-cache entry.
        File folder = new File(tmp.getRoot(), "data/local/tmp/.remotemouse");
        assertTrue(host.waitFor(() -> new File(folder, "nativeinput22").exists() && new File(folder, "cinput.jar").exists()
                && new File(folder, "cinput").exists() && new File(folder, "dalvik-cache/cinput").exists(), 15000));
        // A single ADB line both creates the helper folder and starts mousepxy.
        assertTrue(adb.log.stream().anyMatch(line -> line.startsWith("WRTE mkdir -p /data/local/tmp/.remotemouse/;")
                && line.contains("/data/local/tmp/.remotemouse/mousepxy start")));
    }
}
