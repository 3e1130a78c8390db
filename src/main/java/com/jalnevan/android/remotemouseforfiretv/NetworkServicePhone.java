/*
 * Background service that keeps a TCP server on port 9445 and a UDP listener on port 9444 open for
 * as long as it lives, running in the foreground with a notification that reopens MainActivity.
 * Every line received over TCP reaches onLine and is only logged; the UDP listener gets a null
 * listener.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NetworkServicePhone extends Service implements TcpServer.LineListener {

    private TcpServer tcpServer;
    private UdpListener localServer;

    /**
     * Static, so it describes the service state for the whole process; it is set in onStartCommand
     * rather than onCreate and cleared in onDestroy.
     */
    private static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null refuses all binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("NetworkServicePhone", "onStartCommand()");

        running = true;

        // let the system know that we should be (re)starting
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both sockets are created in onCreate, which runs once per service instance, so repeated
        // start commands don't open them again.
        tcpServer = new TcpServer(9445, this);

        localServer = new UdpListener(9444, null);

        startForegroundNotification();

        Log.d("NetworkServicePhone", "onCreate()");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (tcpServer != null) {
            tcpServer.shutdown();
        }

        if (localServer != null) {
            localServer.stop();
        }

        // Passing true also removes the notification.
        stopForeground(true);

        running = false;

        Log.d("NetworkServicePhone", "onDestroy()");
    }

    private void startForegroundNotification() {

        Notification notification = new Notification(R.drawable.ic_launcher, "-", System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);
        notification.setLatestEventInfo(this, "-", "-", pendingIntent);

        startForeground(99444, notification);
    }

    @Override
    public void onLine(String message) {

        Log.d("NetworkServicePhone", "onLine()="+message);
    }
}
