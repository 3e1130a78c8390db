/*
 * Runs the remote's main screen in one of two modes chosen by DeviceUtils.isFireTv. On a Fire TV
 * it installs helper files on a background thread, starts the network and overlay services when
 * the saved enable preference allows, and shows a polled service status. On any other device it
 * shows an error layout, though the phone paths in onResume and onKeyDown still run. Buttons, menu
 * items, key presses and view callbacks become text commands such as "KE:::<code>", which go to a
 * RemoteKeySender created in onCreate and closed in onDestroy. Status pollers are created in
 * onResume and cancelled in onPause, so each resume starts fresh Timers.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CustomRemoteView.ViewUpdater so that a custom view can report key ids through
 * onUpdate, which forwards them as commands.
 */
public class MainActivity extends Activity implements CustomRemoteView.ViewUpdater {

    /**
     * Created once in onCreate before the device check, so every path that sends commands has a
     * sender; it is closed in onDestroy.
     */
    private RemoteKeySender remoteKeySender;

    /**
     * These views are looked up only in the Fire TV branch of onCreate and stay null on other
     * devices, which is why setStatusText null-checks processStatusView.
     */
    private SwitchCompat enableToggle, autoStartToggle;
    private TextView processStatusView, helpView, versionView;
    /**
     * Holds the install thread; installAndStart starts a new one only when this is null or the
     * previous thread has finished.
     */
    private Thread setupThread;
    private GestureDetector gestureDetector;
    private Animation fadeInAnimation, fadeOutAnimation;

    private int retryCount = 0, lastCount = 0;

    /**
     * Volatile because onResume assigns these on the UI thread while onPause cancels them; each
     * resume replaces the reference with a new Timer.
     */
    private volatile Timer statusTimer;
    private volatile Timer phoneStatusTimer;

    // long press on home sends keycode 187 (app switch)
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean onLongClick(View view) {
            // Only the home button is handled here; returning false for any other view reports the
            // long press as not consumed.
            if (view.getId() == R.id.buttonHome) {
                remoteKeySender.sendCommand("KE:::187");
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returns true even when there is no detector, so the view consumes every touch event
            // and its own touch handling never runs.
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        remoteKeySender = new RemoteKeySender(this);

        // the mode toggle fades in the layout that it shows and fades out the one that it hides
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        if (DeviceUtils.isFireTv(this)) {
            setContentView(R.layout.activity_main_firetv);

            // Starts the setup thread before the views are bound; file copying and the service
            // start happen off the UI thread.
            installAndStart(this, false);

            boolean remoteEnabled = Prefs.getBoolean(this, "pref_key_enabled", true);
            boolean autoStartEnabled = Prefs.getBoolean(this, "pref_key_auto_start", true);

            enableToggle = (SwitchCompat)findViewById(R.id.toggleButtonEnable);
            autoStartToggle = (SwitchCompat)findViewById(R.id.toggleButtonAutoStart);
            processStatusView = (TextView)findViewById(R.id.textViewProcessStatus);
            helpView = (TextView)findViewById(R.id.textViewHelp);
            versionView = (TextView)findViewById(R.id.textViewVersion);

            enableToggle.setChecked(remoteEnabled);
            autoStartToggle.setChecked(autoStartEnabled);

            // From API 22 up the StatusTimerTask poller writes this text, so only older versions
            // set it directly from the saved preference.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                setStatusText(remoteEnabled ? "Status: started" : "Status: stopped");
            }

            // if I don't have an update check scheduled, then schedule it now
            if (!UpgradeService.isUpdateScheduled(this)) {
                UpgradeService.scheduleUpdateChecks(this);
            }

            // if the device has no developer settings then don't display the 'open adb' button
            try {
                // If the check throws, the exception is ignored and the button stays visible.
                if (!DeviceUtils.hasDevSettings(this)) {
                    findViewById(R.id.buttonOpenAdbSettings).setVisibility(View.INVISIBLE);

                    // An INVISIBLE view keeps its layout space but can't take focus, so the focus
                    // chain is rewired to let D-pad navigation go straight between the auto-start
                    // switch and the website button.
                    autoStartToggle.setNextFocusDownId(R.id.buttonOpenWebsite);
                    findViewById(R.id.buttonOpenWebsite).setNextFocusUpId(R.id.toggleButtonAutoStart);
                }
            } catch (Exception ex) {}

            getActionBar().setTitle("");

        } else {

            // show an error view for users trying to install the fire tv apk on a phone
            setContentView(R.layout.activity_main_phone_error_firetv_build);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // fire tv views
        try {
            if (DeviceUtils.isFireTv(this)) {
                // Despite its name, this flag holds whether ADB is enabled, and it picks which
                // message is shown.
                boolean hasDevSettings = DeviceUtils.isAdbEnabled(this);

                TextView adbStatusView = (TextView)findViewById(R.id.textViewAdb);

                if (adbStatusView != null) {
                    adbStatusView.setText(hasDevSettings ? getString(R.string.msg_adb_is_enabled) : getString(R.string.msg_adb_is_disabled));
                }

                if (versionView != null) {
                    boolean upgradeAvailable = UpgradeService.hasPendingUpdate(this);

                    // The hard-coded version matches the value that the setup thread stores in
                    // pref_key_mousepxy_from_app_version.
                    String version = "Model: " + DeviceModelUtils.getDisplayName(Build.MODEL) +
                        "  Version: 1.20" + (upgradeAvailable ? " (update available)" : "");
                    versionView.setText(version);
                }

            } else {

                // keep the screen on if requested
                if (Prefs.getBoolean(this, "pref_key_keep_screen_on", false)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        } catch (Exception ex) {}

        // fire tv status poller
        try {
            // Polling runs only on API 22+, first after 5 s and then every 7 s; on older versions
            // the text set in onCreate and onClick is never updated.
            if (DeviceUtils.isFireTv(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                statusTimer = new Timer();
                statusTimer.scheduleAtFixedRate(new StatusTimerTask(), 5000, 7000);
            }
        } catch (Exception ex) {}

        // phone status poller
        try {
            if (!DeviceUtils.isFireTv(this)) {
                // PhoneStatusTask gets this activity as its context and first runs after 15 s,
                // then every 60 s.
                phoneStatusTimer = new Timer();
                phoneStatusTimer.scheduleAtFixedRate(new PhoneStatusTask(this), 15000, 60000);
            }
        } catch (Exception ex) {}

    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop polling for status
        try {
            // cancel stops future runs and purge drops cancelled tasks from the queue; the field
            // keeps pointing at the cancelled Timer until the next onResume.
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer.purge();
            }
        } catch (Exception ex) {}

        // stop polling for status
        try {
            if (phoneStatusTimer != null) {
                phoneStatusTimer.cancel();
                phoneStatusTimer.purge();
            }
        } catch (Exception ex) {}

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // cleanly close the connection
        try {
            // Exceptions from close are ignored so that teardown always finishes.
            if (remoteKeySender != null) { remoteKeySender.close(); }
        } catch (Exception ex) {}
    }

    // menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a Fire TV gets a menu; returning false tells the framework not to show one.
        if (DeviceUtils.isFireTv(this)) {
            getMenuInflater().inflate(R.menu.menu_main_firetv, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result;

        // only show options if we are a tv
        if (DeviceUtils.isFireTv(this)) {

            // Items are addressed by position, so menu_main_firetv must keep the auto-update item
            // first and the install-update item second; a menu with fewer than two items is left
            // unchanged.
            if (menu != null && menu.size() >= 2) {

                // auto-update checkbox
                menu.getItem(0).setChecked(Prefs.getBoolean(this, "pref_key_auto_update", true));

                // auto-update checkbox is only for API 22+
                menu.getItem(0).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);

                // update available
                menu.getItem(1).setVisible(UpgradeService.hasPendingUpdate(this));

            }

            result = true;

        } else {
            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        try {

            // Handle item selection
            int itemId = item.getItemId();
            if (itemId == R.id.action_settings) {

                // Below API 11 the legacy SettingsActivityPre11 is started instead.
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    settingsIntent = new Intent(this, SettingsActivityPre11.class);
                }

                startActivity(settingsIntent);
                return true;
            }

            // device picker
            if (itemId == R.id.action_device_picker) {
                // Request code 8888 is matched in onActivityResult, where it triggers a refresh of
                // the target address.
                startActivityForResult(new Intent(this, DevicePickerActivity.class), 8888);
                return true;
            }

            // fire tv - all apps
            if (itemId == R.id.action_firetv_apps) {
                // This branch, the sleep branch and the keyboard branch don't return, so result
                // stays false and super.onOptionsItemSelected still runs after the command is
                // sent.
                remoteKeySender.sendCommand("AA");
            }

            // fire tv - put the device into sleep mode
            else if (itemId == R.id.action_firetv_sleep) {
                remoteKeySender.sendCommand("KE:::26");
            }

            // keyboard
            else if (itemId == R.id.action_keyboard) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard; characters typed on it then reach onKeyDown and are
                // forwarded from there.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            // quick start guide
            else if (itemId == R.id.action_quickstart) {
                startActivity(new Intent(this, QuickStartActivity.class));
                return true;
            }

            // troubleshooting
            else if (itemId == R.id.action_troubleshoot) {
                startActivity(new Intent(this, TroubleshootActivity.class));
                return true;
            }

            // website
            else if (itemId == R.id.action_website) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/remoteftv/"));
                startActivity(intent);
                return true;
            }

            // auto-update
            else if (itemId == R.id.action_auto_update) {
                boolean autoUpdateState = Prefs.getBoolean(this, "pref_key_auto_update", true);

                // Flips the stored value, and the toast derives the new state from the old one: an
                // old value of true is saved as false and shown as "disabled".
                Prefs.putBoolean(this, "pref_key_auto_update", !autoUpdateState);

                Toast.makeText(this, new StringBuilder().append("Auto Update is now ").append(autoUpdateState ? "disabled" : "enabled").toString(), Toast.LENGTH_SHORT).show();

                return true;
            }

            // install the pending update
            else if (itemId == R.id.action_install_update) {

                UpgradeService.openInstaller(this);

                return true;
            }

        } catch (Exception ex) {}

        // This point is also reached after a swallowed exception, so a failing handler falls back
        // to the framework's handling.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // interact with the UI
    public void onClick(View view) {

        // Dispatches on the id of the clicked view; each case either changes local state or sends
        // exactly one command string.
        switch (view.getId()) {

            case R.id.toggleButtonEnable:

                SwitchCompat toggle = (SwitchCompat)view;

                // Both SDK branches start the same two services and differ only in the text: on
                // API 22+ it reads "starting" until the poller reports "started", while older
                // versions show "started" at once.
                if (toggle.isChecked()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        startService(new Intent(this, NetworkServiceTv.class));
                        startService(new Intent(this, OverlayService22.class));

                        setStatusText("Status: starting");

                    } else {
                        startService(new Intent(this, NetworkServiceTv.class));
                        startService(new Intent(this, OverlayService22.class));

                        setStatusText("Status: started");
                    }

                    // Saved so that onCreate and the setup thread restore the same state on the
                    // next launch.
                    Prefs.putBoolean(this, "pref_key_enabled", true);

                    Toast.makeText(this, "starting..", Toast.LENGTH_SHORT).show();

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        stopService(new Intent(this, NetworkServiceTv.class));
                        stopService(new Intent(this, OverlayService22.class));

                        setStatusText("Status: stopping");

                    } else {
                        stopService(new Intent(this, NetworkServiceTv.class));
                        stopService(new Intent(this, OverlayService22.class));

                        setStatusText("Status: stopped");
                    }

                    Prefs.putBoolean(this, "pref_key_enabled", false);

                    Toast.makeText(this, "stopping..", Toast.LENGTH_SHORT).show();
                }

                // make sure that the user doesn't start/stop the service too fast...
                enableToggle.setEnabled(false);
                    // The switch stays disabled for 8000 ms and is re-enabled by a Runnable posted
                    // to the view itself, so repeated taps can't start and stop the services back
                    // to back.
                    enableToggle.postDelayed(new Runnable() {
                    @Override public void run() {
                        enableToggle.setEnabled(true);
                    }
                }, 8000);

                break;

            case R.id.toggleButtonAutoStart:

                // Only persisted here; within this class the value is read back only when onCreate
                // sets the switch.
                boolean autoStart = ((SwitchCompat)view).isChecked();

                Prefs.putBoolean(this, "pref_key_auto_start", autoStart);

                break;

            case R.id.buttonOpenAdbSettings:

                // open the developer settings
                DeviceUtils.openDevSettings(this);

                break;

            case R.id.buttonOpenWebsite:

                Intent browserIntent = new Intent(this, WebViewActivity.class);
                browserIntent.putExtra("url", "http://app.example/remoteftv/");
                startActivity(browserIntent);

                break;

            case R.id.buttonRewind:

                remoteKeySender.sendCommand("KE:::89");

                break;

            case R.id.buttonPlayPause:

                remoteKeySender.sendCommand("KE:::85");

                break;

            case R.id.buttonFastForward:

                remoteKeySender.sendCommand("KE:::90");

                break;

            case R.id.textViewTouchPadScrollLeft:

                // Scroll commands use the form ML:::x:::y; left and right send +600 and -600 on x,
                // and up and down send +600 and -600 on y.
                remoteKeySender.sendCommand("ML:::600:::0");

                break;

            case R.id.textViewTouchPadScrollRight:

                remoteKeySender.sendCommand("ML:::-600:::0");

                break;

            case R.id.textViewTouchPadScrollUp:

                remoteKeySender.sendCommand("ML:::0:::600");

                break;

            case R.id.textViewTouchPadScrollDown:

                remoteKeySender.sendCommand("ML:::0:::-600");

                break;

            case R.id.textViewTouchPadPageUp:

                remoteKeySender.sendCommand("KE:::92");

                break;

            case R.id.textViewTouchPadPageDown:

                remoteKeySender.sendCommand("KE:::93");

                break;

            case R.id.buttonBack:

                remoteKeySender.sendCommand("KE:::4");

                break;

            case R.id.buttonHome:

                remoteKeySender.sendCommand("KE:::3");

                break;

            case R.id.buttonMenu:

                remoteKeySender.sendCommand("KE:::82");

                break;

            case R.id.buttonToggle:

                LinearLayout touchpad = (LinearLayout)findViewById(R.id.layoutTouchpad);
                LinearLayout dpad = (LinearLayout)findViewById(R.id.layoutDPad);

                // Exactly one of the two layouts is visible at a time, and the touchpad's
                // visibility decides which way to switch.
                if (touchpad.getVisibility() == View.VISIBLE) {

                    touchpad.setVisibility(View.GONE);
                    dpad.setVisibility(View.VISIBLE);

                    // The button label names the mode it will switch to next.
                    touchpad.startAnimation(fadeOutAnimation);
                    dpad.startAnimation(fadeInAnimation);

                    ((Button)view).setText("mouse");

                } else {

                    touchpad.setVisibility(View.VISIBLE);
                    dpad.setVisibility(View.GONE);

                    touchpad.startAnimation(fadeInAnimation);
                    dpad.startAnimation(fadeOutAnimation);

                    ((Button) view).setText("dpad");

                    // Switching to the touchpad opens the mouse help, which showMouseHelp shows
                    // only once.
                    showMouseHelp();
                }
                break;
        }
    }

    // forward typed keys to the remote device
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        if (DeviceUtils.isFireTv(this)) {
            // On a Fire TV the MENU key is consumed on API 22+ and so never reaches the framework;
            // every other key is handled normally.
            if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            // On other devices these keys keep their local meaning and are not forwarded.
            if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ||
                keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT ||
                keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_HOME ||
                keyCode == KeyEvent.KEYCODE_MENU) {
                result = super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Delete and space are forwarded by key code and are also passed on to the
                // framework.
                remoteKeySender.sendCommand("KC:::" + KeyEvent.KEYCODE_DEL);
                result = super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter toggles the soft keyboard and is forwarded as KEYCODE_MEDIA_PLAY_PAUSE
                // rather than as the Enter code.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                remoteKeySender.sendCommand("KC:::" + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                result = super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
                remoteKeySender.sendCommand("KC:::" + KeyEvent.KEYCODE_SPACE);
                result = super.onKeyDown(keyCode, event);
            } else if (event.isAltPressed() || event.isShiftPressed()) {

                // With Alt or Shift held, the key is sent as text; a unicode value of 0 (no
                // printable character) sends nothing, but the key still goes to super.
                if (event.getUnicodeChar() != 0) {

                    try {
                        char charValue = (char) event.getUnicodeChar();

                        String s = Character.toString(charValue);

                        // A double quote is escaped because the text is wrapped in quotes, so '"'
                        // is sent as KT:::"\"".
                        if (s.equals("\""))
                            s = "\\\"";

                        // the asterisk is sent as a key code instead of as text
                        if (s.equals("*")) {

                            // Returns at once, so super.onKeyDown is skipped for the asterisk.
                            remoteKeySender.sendCommand("KC:::" + KeyEvent.KEYCODE_STAR);
                            return true;

                        } else {
                            remoteKeySender.sendCommand("KT:::\"" + s + "\"");
                        }

                    } catch (Exception ex) {}
                }

                result = super.onKeyDown(keyCode, event);

            } else {
                // Any other key is forwarded by its raw code; for example, a key with code 29 is
                // sent as KC:::29.
                remoteKeySender.sendCommand("KC:::" + keyCode);
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    @Override
    public void onUpdate(int id) {
        // Callback from CustomRemoteView: the given id is sent unchanged as a KE key-event
        // command.
        remoteKeySender.sendCommand("KE:::" + id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the device picker's result (8888) counts, and only when it returns OK with a
        // deviceIp extra; the extra isn't read here, and the sender is just told to refresh its
        // address.
        if (requestCode == 8888) {
            if ((resultCode == RESULT_OK) && data != null && data.getStringExtra("deviceIp") != null) {

                if (remoteKeySender != null) {
                    remoteKeySender.refreshDeviceAddress();
                }
            }
        }
    }

    /* internals */

    private synchronized void installAndStart(final Context context, final boolean reinstall) {

        // Because the method is synchronized, two calls can't both start threads; a call made
        // while setup is still running does nothing.
        if (setupThread == null || !setupThread.isAlive()) {
            setupThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // With reinstall true, both the file steps and the service start are skipped,
                    // so the thread does nothing.
                    if (!reinstall) {

                        // copy the mousepxy file if it is missing, outdated or doesn't match its hash
                        try {
                            File mousepxy = new File(getFilesDir().getPath(), "mousepxy");
                            boolean isValid = FileHashChecker.matchesMd5("47c43fd3e536e367da620953f1556cdc", mousepxy);

                            // The copy is replaced when it is missing, flagged for an upgrade or
                            // its MD5 differs from the expected digest; the old file is deleted
                            // first and the app version is then stored in the preferences.
                            if (!DeviceUtils.fileExists(getFilesDir().getPath(), "mousepxy") ||  DeviceUtils.needsMousepxyUpgrade(context) || !isValid) {

                                DeviceUtils.deleteFile(getFilesDir().getPath(), "mousepxy");
                                DeviceUtils.copyAssets(context, new String[]{"mousepxy"});

                                Prefs.putString(context, "pref_key_mousepxy_from_app_version", "1.20");
                            }
                        } catch (Exception ex) {}

                        // if we don't have a nativeinput file then copy it over
                        try {
                            // Each file step has its own try block so that one failure doesn't
                            // stop the rest; these three files are copied only when missing and
                            // are never refreshed.
                            if (!DeviceUtils.fileExists(getFilesDir().getPath(), "nativeinput")) {
                                DeviceUtils.copyAssets(context, new String[] {"nativeinput"});
                            }
                        } catch (Exception ex) {}

                        // if we don't have a nativeinput22 file then copy it over
                        try {
                            if (!DeviceUtils.fileExists(getFilesDir().getPath(), "nativeinput22")) {
                                DeviceUtils.copyAssets(context, new String[] {"nativeinput22"});
                            }
                        } catch (Exception ex) {}

                        // if we don't have a cinput jar then copy it over
                        try {
                            if (!DeviceUtils.fileExists(getFilesDir().getPath(), "cinput.jar")) {
                                DeviceUtils.copyAssets(context, new String[] {"cinput.jar"});
                            }
                        } catch (Exception ex) {}

                        // generate cinput to point at our jar
                        try {
                            if (!DeviceUtils.fileExists(getFilesDir().getPath(), "cinput")) {
                                // Writes a shell script that runs the Input command class from
                                // cinput.jar through app_process and passes every argument on.
                                PrintWriter w = new PrintWriter(getFilesDir().getPath() + File.separator + "cinput");
                                w.println("# Script to start cinput on the device");
                                w.println("export CLASSPATH=" + getFilesDir().getPath() + File.separator + "cinput.jar");
                                w.println("export ANDROID_DATA=" + getFilesDir().getPath());
                                w.println("exec app_process " + getFilesDir().getPath() + " com.android.commands.input.Input $*");
                                w.flush();
                                w.close();

                                File cinput = new File(getFilesDir(), "cinput");
                                // Passing false for ownerOnly makes the script readable and
                                // executable by all users.
                                cinput.setReadable(true, false);
                                cinput.setExecutable(true, false);

                                // The script sets ANDROID_DATA to the files directory, and a
                                // dalvik-cache directory is created there with read, write and
                                // execute granted to all users.
                                File dalvikCache = new File(getFilesDir(), "dalvik-cache");
                                dalvikCache.mkdir();
                                dalvikCache.setReadable(true, false);
                                dalvikCache.setWritable(true, false);
                                dalvikCache.setExecutable(true, false);
                            }
                        } catch (Exception ex) {}
                    }

                    // if this isn't a reinstall and the remote is enabled then start the services
                    if (!reinstall && Prefs.getBoolean(context, "pref_key_enabled", true)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                            MainActivity.this.startService(new Intent(context, NetworkServiceTv.class));
                            MainActivity.this.startService(new Intent(context, OverlayService22.class));

                        } else {

                            MainActivity.this.startService(new Intent(context, NetworkServiceTv.class));
                            MainActivity.this.startService(new Intent(context, OverlayService22.class));
                        }
                    }
                }
            });

            setupThread.start();
        }
    }


    // mouse help
    public void showMouseHelp() {
        try {
            // The flag is cleared before the help screen starts, so the screen appears at most
            // once even if the launch fails.
            if (Prefs.getBoolean(this, "pref_key_show_mouse_help", true)) {
                Prefs.putBoolean(this, "pref_key_show_mouse_help", false);
                startActivity(new Intent(this, QuickMouseActivity.class));
            }
        } catch (Exception ex){}
    }

    // update status text
    private void setStatusText(final String text) {

        // Posted to the UI thread because StatusTimerTask calls this from a Timer thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (processStatusView != null) {
                        processStatusView.setText(text);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    // poll whether the mouse proxy is running and show the status
    private class StatusTimerTask extends TimerTask {

        @Override
        public void run() {

            try {

                boolean isAlive = false;

                // Below Android N the process list is checked first; from N on, or when ps finds
                // nothing, isLocalServiceAlive decides.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                    isAlive = DeviceUtils.execOutputContains("ps | grep mousepxy", "mousepxy");
                }

                if (!isAlive) {
                    isAlive = DeviceUtils.isLocalServiceAlive();
                }

                // When the remote is disabled the text is always "stopped", whatever the liveness
                // result; when it is enabled, the text is "started" if the service is alive and
                // "starting" otherwise, for example while the service is not yet reachable.
                final String text = !Prefs.getBoolean(MainActivity.this, "pref_key_enabled", true) ? "Status: stopped" :
                                        (isAlive ? "Status: started" : "Status: starting");

                setStatusText(text);

            } catch (Exception ex) {}
        }
    }
}
