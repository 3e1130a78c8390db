/*
 * Drives MainActivity and the app's other screens under Robolectric, with an AndroidHost standing
 * in for the device and a plain UDP socket playing the chosen Fire TV at its IP on port 9444. Each
 * test builds the host for the Fire TV or the phone side. It may also store a device IP and bind
 * that socket. It then launches a screen and checks what it shows, which services it starts, which
 * prefs it writes and which activities it opens. Commands the screen sends are read back one
 * datagram at a time through received(), so each assert pairs with one user action.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import firetvstub.MouseProxy;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AndroidHost host;
    private DatagramSocket device;

    /**
     * Shutting the host down and waiting for port 9446 to be free lets the next test start its
     * services on the same port; closing the device socket frees its address for the next
     * choose().
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.shutdown();
            AndroidHost.waitUntilFree(9446);
        }
        if (device != null) {
            device.close();
        }
    }

    /** The main screen with a Fire TV chosen at ip (none for null), whose port 9444 this test listens on. */
    private MainActivity start(boolean fireTv, String ip) throws Exception {
        // A test that already made a host keeps it, so prefs it stored before calling here are
        // seen by the launched screen.
        if (host == null) {
            host = new AndroidHost(fireTv);
        }
        if (ip != null) {
            choose(ip);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void choose(String ip) throws Exception {
        Prefs.putString(host.app, "pref_key_device_ip", ip);
        // Binding at the chosen address on 9444 puts this socket where the app sends Fire TV
        // commands; the 3000 ms timeout makes received() throw SocketTimeoutException instead of
        // blocking forever when nothing arrives.
        device = new DatagramSocket(new InetSocketAddress(ip, 9444));
        device.setSoTimeout(3000);
    }

    private String received() throws Exception {
        // Reads one datagram of at most 512 bytes and returns only its filled part as text; a
        // longer datagram is cut at 512.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        device.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The content frame itself is not a TextView, so its first child is read instead; any
        // other id must name a TextView.
        if (id == android.R.id.content) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText().toString();
    }

    private Intent nextActivity() {
        // Each call takes one started intent off the application's queue, so calls must match the
        // starts in order; it yields null when none is queued.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void fireTvScreenCopiesItsHelpersStartsTheServicesAndShowsItsLines() throws Exception {
        MouseProxy proxy = new MouseProxy(9445).start();
        try {
            MainActivity activity = start(true, null);
            String services = "[" + NetworkServiceTv.class.getName() + ", " + OverlayService22.class.getName() + "]";
            assertTrue(host.waitFor(() -> host.services.keySet().toString().equals(services), 5000));
            assertTrue(host.waitFor(() -> text(activity, R.id.textViewProcessStatus).equals("Status: started"), 8000));
            assertEquals("ADB debugging is enabled", text(activity, R.id.textViewAdb));
            assertEquals("Model: robolectric  Version: 1.20", text(activity, R.id.textViewVersion));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOpenAdbSettings).getVisibility());
            File files = host.app.getFilesDir();
            for (String name : Arrays.asList("mousepxy", "nativeinput", "nativeinput22", "cinput.jar")) {
                assertTrue(name, new File(files, name).canExecute());
            }
            // The cinput script gets the files dir spliced into its CLASSPATH line, so it finds
            // the copied jar.
            assertTrue(Files.readString(new File(files, "cinput").toPath()).contains(
                    "export CLASSPATH=" + files + "/cinput.jar\n"));
            assertEquals("1.20", Prefs.getString(host.app, "pref_key_mousepxy_from_app_version", ""));
            assertTrue(UpgradeService.isUpdateScheduled(host.app));
            // Closing the proxy while the screen is up must bring the status back to "starting",
            // so the status follows the proxy rather than being set once.
            proxy.close();
            assertTrue(host.waitFor(() -> text(activity, R.id.textViewProcessStatus).equals("Status: starting"), 8000));
        } finally {
            proxy.close();
        }
    }

    @Test
    public void switchesStopAndStartTheServicesAndStoreTheirPrefs() throws Exception {
        MainActivity activity = start(true, null);
        host.waitFor(() -> host.services.size() == 2, 5000);
        View enable = activity.findViewById(R.id.toggleButtonEnable);
        enable.performClick();
        host.step();
        assertTrue(host.services.isEmpty());
        // The default given to getBoolean is the opposite of the expected value, so the assert
        // proves the pref was written and not read back as its default; the same holds for the
        // later pref checks.
        assertFalse(Prefs.getBoolean(host.app, "pref_key_enabled", true));
        assertEquals("Status: stopping", text(activity, R.id.textViewProcessStatus));
        assertTrue(host.waitFor(() -> text(activity, R.id.textViewProcessStatus).equals("Status: stopped"), 8000));
        // The toggle stays disabled after stopping until 8 s of main-looper time pass, which
        // idleFor advances without real waiting.
        assertFalse(enable.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(enable.isEnabled());
        enable.performClick();
        host.step();
        assertEquals(2, host.services.size());
        assertTrue(Prefs.getBoolean(host.app, "pref_key_enabled", false));
        activity.findViewById(R.id.toggleButtonAutoStart).performClick();
        assertFalse(Prefs.getBoolean(host.app, "pref_key_auto_start", true));
    }

    @Test
    public void menuItemsAndButtonsDoTheirPart() throws Exception {
        MainActivity activity = start(true, "127.0.0.5");
        host.step();
        // Drops the activity start queued before any click, so each later nextActivity() pairs
        // with the action just taken.
        nextActivity();
        shadowOf(activity).clickMenuItem(R.id.action_firetv_apps);
        assertEquals("AA", received());
        shadowOf(activity).clickMenuItem(R.id.action_firetv_sleep);
        assertEquals("KE:::26", received());
        // A bare View carrying the back button's id is passed straight to onClick, which is enough
        // for the screen to send the back key.
        View back = new View(activity);
        back.setId(R.id.buttonBack);
        activity.onClick(back);
        assertEquals("KE:::4", received());

        List<Integer> items = Arrays.asList(R.id.action_settings, R.id.action_device_picker, R.id.action_quickstart,
                R.id.action_troubleshoot);
        List<Class<?>> screens = Arrays.asList(SettingsActivity.class, DevicePickerActivity.class,
                QuickStartActivity.class, TroubleshootActivity.class);
        for (int i = 0; i < items.size(); i++) {
            shadowOf(activity).clickMenuItem(items.get(i));
            assertEquals(screens.get(i).getName(), nextActivity().getComponent().getClassName());
        }
        assertTrue(text(Robolectric.buildActivity(QuickStartActivity.class).setup().get(), android.R.id.content)
                .startsWith("Quick start: 1. Turn on ADB debugging"));
        shadowOf(activity).clickMenuItem(R.id.action_website);
        assertEquals("http://app.example/remoteftv/", nextActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_install_update);
        Intent installer = nextActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().endsWith("/files/upgrade.apk"));
        shadowOf(activity).clickMenuItem(R.id.action_auto_update);
        assertFalse(Prefs.getBoolean(host.app, "pref_key_auto_update", true));
        assertEquals("Auto Update is now disabled", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buttonOpenAdbSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextActivity().getAction());
        activity.findViewById(R.id.buttonOpenWebsite).performClick();
        Intent website = nextActivity();
        assertEquals(WebViewActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("http://app.example/remoteftv/", website.getStringExtra("url"));
        WebView page = Robolectric.buildActivity(WebViewActivity.class, website).setup().get().findViewById(R.id.webView);
        assertEquals("http://app.example/remoteftv/", shadowOf(page).getLastLoadedUrl());

        // the picker's choice is taken up at once
        Prefs.putString(host.app, "pref_key_device_ip", "127.0.0.1");
        shadowOf(activity).receiveResult(new Intent(activity, DevicePickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("deviceIp", "127.0.0.1"));
        shadowOf(activity).clickMenuItem(R.id.action_firetv_apps);
        try {
            received();
            throw new AssertionError("sent to the device no longer chosen");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    @Test
    public void bootReceiverStartsTheServicesOnlyWhenEnabledAndAllowed() {
        host = new AndroidHost(true);
        // Each row sets both prefs and sends one broadcast; BOOT_COMPLETED starts the two services
        // only when both prefs are on, while MY_PACKAGE_REPLACED needs only pref_key_enabled.
        Object[][] cases = {
            // enabled, auto start, action, services started
            {true, true, Intent.ACTION_BOOT_COMPLETED, 2},
            {true, false, Intent.ACTION_BOOT_COMPLETED, 0},
            {true, false, Intent.ACTION_MY_PACKAGE_REPLACED, 2},
            {false, true, Intent.ACTION_MY_PACKAGE_REPLACED, 0},
        };
        for (Object[] c : cases) {
            Prefs.putBoolean(host.app, "pref_key_enabled", (Boolean) c[0]);
            Prefs.putBoolean(host.app, "pref_key_auto_start", (Boolean) c[1]);
            new BootReceiver().onReceive(host.app, new Intent((String) c[2]));
            host.step();
            assertEquals(Arrays.toString(c), c[3], host.services.size());
            host.shutdown();
        }
        assertTrue(UpgradeService.isUpdateScheduled(host.app));
        assertEquals(1, shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    private void speedPref(int speed) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("pref_key_mouse_speed", speed).commit();
    }

    @Test
    public void settingsScreensPassANewMouseSpeedToTheController() throws Exception {
        host = new AndroidHost(false);
        choose("127.0.0.5");
        MouseSpeedController mouse = new MouseSpeedController(new RemoteKeySender(host.app));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        speedPref(100);
        // At speed 100 a scroll of (1, 2) is sent as a relative move of (-10, -20); at speed 50
        // below it halves to (-5, -10), so the move scales with the speed and runs against the
        // scroll direction.
        mouse.onScroll(null, null, 1, 2);
        assertEquals("MR:::-10.0:::-20.0", received());
        mouse.onLongPress(null);
        assertEquals("MH", received());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        SettingsActivityPre11 pre11 = Robolectric.buildActivity(SettingsActivityPre11.class).setup().get();
        SeekBarPreference speed = (SeekBarPreference) pre11.findPreference("pref_key_mouse_speed");
        // The stored pref and the value given to the listener are both 50, so the check holds
        // whichever of the two the controller reads.
        speedPref(50);
        speed.getOnPreferenceChangeListener().onPreferenceChange(speed, 50);
        mouse.onScroll(null, null, 1, 2);
        assertEquals("MR:::-5.0:::-10.0", received());
    }

    @Test
    public void phoneShowsTheErrorLayoutAndForwardsTypedKeys() throws Exception {
        // Built before start() so the keep-screen-on pref is in place when the activity is
        // created; false gives the phone side, which shows the error layout instead of the
        // toggles.
        host = new AndroidHost(false);
        Prefs.putBoolean(host.app, "pref_key_keep_screen_on", true);
        MainActivity activity = start(false, "127.0.0.5");
        assertNull(activity.findViewById(R.id.toggleButtonEnable));
        assertTrue(text(activity, android.R.id.content).startsWith("This is the Fire TV app."));
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // A shifted letter is sent as quoted text, while Del, Enter and an unshifted letter are
        // each sent as KC with a key code.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_SHIFT_ON));
        assertEquals("KT:::\"A\"", received());
        activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("KC:::67", received());
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("KC:::85", received());
        activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        assertEquals("KC:::30", received());
    }
}
