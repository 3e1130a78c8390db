/*
 * Test harness that plays the device side under Robolectric and runs the services the app starts.
 * step builds or re-delivers each service the app asked for and destroys the stopped ones. It then
 * advances the main looper by the real time since the previous step, so handler delays follow
 * wall-clock time. waitFor and runFor call step in a loop, and shutdown destroys whatever is still
 * running.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android host's part under Robolectric: the device's Fire TV feature, ADB setting and developer
 * settings screen, the services that the app starts and stops, and the main looper kept in step
 * with real time.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name in start order; each service gets one controller, which is reused on
     * repeated starts.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Wall time of the last step, from which the next looper advance is measured.
     */
    private long lastStep = System.currentTimeMillis();

    AndroidHost(boolean fireTv) {
        // Sets the fire_tv feature that DeviceUtils.isFireTv checks.
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", fireTv);
        // ADB always reads as enabled for DeviceUtils.isAdbEnabled.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ResolveInfo devSettings = new ResolveInfo();
        devSettings.activityInfo = new ActivityInfo();
        devSettings.activityInfo.packageName = "com.android.settings";
        devSettings.activityInfo.name = "DevelopmentSettings";
        // Registers an activity for the development settings action, so hasDevSettings finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), devSettings);
    }

    @SuppressWarnings("unchecked")
    void step() {
        Intent intent;
        // Drains every start queued since the last step; on its first start, the class is loaded
        // by name and built with its intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // The start id passed is the number of known services, not a count of starts.
            service.startCommand(0, services.size());
        }
        // Stops are handled after starts, so a service started and stopped within one step ends up
        // destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        long now = System.currentTimeMillis();
        // A step 120 ms after the last one runs the main-looper messages that fall due within
        // those 120 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
    }

    /** Steps until the condition holds, at most ms; returns the condition. */
    boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Steps about every 20 ms until the condition holds or ms have passed.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
            DeviceUtils.sleepSilently(20);
        }
        // One last step, so work posted during the final sleep runs before the condition is read.
        step();
        return condition.getAsBoolean();
    }

    void runFor(long ms) {
        // A condition that never holds makes waitFor use the whole ms.
        waitFor(() -> false, ms);
    }

    /** Waits until a server socket that a stopped service let go of can be bound again. */
    static void waitUntilFree(int port) {
        // Tries 100 times, 100 ms apart, for about 10 s in all, and returns without error even if
        // the port is still taken.
        for (int i = 0; i < 100; i++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return;
            } catch (IOException e) {
                DeviceUtils.sleepSilently(100);
            }
        }
    }

    void shutdown() {
        // Destroys the services in start order and then forgets them, so a later step builds fresh
        // ones.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }
}
