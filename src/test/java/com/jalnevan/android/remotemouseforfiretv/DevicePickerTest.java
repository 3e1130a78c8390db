package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import firetvstub.DialDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    private AndroidHost host;
    private DialDevice fireTv, otherTv;
    private ActivityController<DevicePickerActivity> controller;
    private DevicePickerActivity picker;

    @Before
    public void setUp() throws Exception {
        // false: the host does not have the fire_tv feature.
        host = new AndroidHost(false);
        // Each stub answers on its own loopback address, so both run on one machine.
        fireTv = new DialDevice("127.0.0.2", "Living Room", "Amazon", "AFTMM", "uuid:firetv-1").start();
        otherTv = new DialDevice("127.0.0.3", "Kitchen", "Example Corp", "XT-1000", "uuid:other-1").start();
        controller = Robolectric.buildActivity(DevicePickerActivity.class).setup();
        picker = controller.get();
    }

    @After
    public void tearDown() {
        fireTv.close();
        otherTv.close();
        controller.pause().stop().destroy();
    }

    private String status() {
        return ((TextView) picker.findViewById(R.id.textViewDevicePickerStatus)).getText().toString();
    }

    @Test
    public void listsTheFireTvOnceAndSavesItWhenPicked() {
        ListView list = picker.findViewById(R.id.listViewDevicePicker);
        // Waits up to 10 s for the first entry, then runs 6 s more to show the count stays at 1
        // and no entry is added twice.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        host.runFor(6000);
        assertEquals(1, list.getAdapter().getCount());
        // The search is still running at this point, so the status keeps its searching prefix.
        assertEquals("searching.. 1 device found", status());
        // populateItems lays out the rows so that getChildAt(0) exists.
        shadowOf(list).populateItems();
        TextView name = list.getChildAt(0).findViewById(R.id.textViewDevicePickerItemName);
        TextView model = list.getChildAt(0).findViewById(R.id.textViewDevicePickerItemModel);
        TextView ip = list.getChildAt(0).findViewById(R.id.textViewDevicePickerItemIp);
        assertEquals("Living Room / AFTMM / 127.0.0.2", name.getText() + " / " + model.getText() + " / " + ip.getText());

        // Clicking the row saves ip, name, model and udn, sets RESULT_OK with deviceIp and
        // finishes the picker.
        shadowOf(list).performItemClick(0);
        assertEquals("127.0.0.2 Living Room AFTMM uuid:firetv-1", Prefs.getString(host.app, "pref_key_device_ip", "")
                + " " + Prefs.getString(host.app, "pref_key_device_name", "")
                + " " + Prefs.getString(host.app, "pref_key_device_model", "")
                + " " + Prefs.getString(host.app, "pref_key_device_udn", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("127.0.0.2", shadowOf(picker).getResultIntent().getStringExtra("deviceIp"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void refreshStartsOverAndTheSearchEndsWithACount() {
        ListView list = picker.findViewById(R.id.listViewDevicePicker);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        picker.findViewById(R.id.buttonDevicePickerRefresh).performClick();
        // Refresh empties the list at once, before any new result arrives.
        assertEquals(0, list.getAdapter().getCount());
        // Allows 45 s for the search to finish and for the status to drop its searching prefix.
        assertTrue(host.waitFor(() -> status().equals("1 device found"), 45000));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theRemoteTakesTheFirstFireTvFoundWhenNoneIsChosen() {
        // No device is saved in Prefs yet, so the sender must store the AFTMM stub itself; close
        // in finally stops the sender even when the wait fails.
        RemoteKeySender sender = new RemoteKeySender(host.app);
        try {
            assertTrue(host.waitFor(() -> Prefs.getString(host.app, "pref_key_device_udn", "").equals("uuid:firetv-1"), 10000));
            assertEquals("127.0.0.2", Prefs.getString(host.app, "pref_key_device_ip", ""));
        } finally {
            sender.close();
        }
    }

    private void enterManualIp(String text) {
        // Opens the manual IP menu item, types into the dialog's EditText and presses OK; step
        // then runs whatever the click posted.
        shadowOf(picker).clickMenuItem(R.id.action_device_picker_manual_ip);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    @Test
    public void manualIpIsStoredWhenValidAndRefusedOtherwise() {
        enterManualIp("abc");
        // Text that is not an address shows a toast and leaves the pref empty.
        assertEquals("IP Address is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getString(host.app, "pref_key_device_ip", ""));
        // A valid address is stored and also returned as the result.
        enterManualIp("127.0.0.9");
        assertEquals("127.0.0.9", Prefs.getString(host.app, "pref_key_device_ip", ""));
        assertEquals("127.0.0.9", shadowOf(picker).getResultIntent().getStringExtra("deviceIp"));
    }
}
