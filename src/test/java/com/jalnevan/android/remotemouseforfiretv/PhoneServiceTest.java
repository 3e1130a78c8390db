/*
 * Starts the phone-side network service, checks that a line written to TCP port 9445 shows up in
 * its log, then frees the port for later tests.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.OutputStream;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    @Test
    public void logsEachLineReceivedOnTcp9445() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.app.startService(new Intent(host.app, NetworkServicePhone.class));
        host.step();
        // The 300 ms pause gives the service time to start listening before the socket connects;
        // the line ends in a newline and the socket closes before the wait begins.
        DeviceUtils.sleep(300);
        try (Socket socket = new Socket("127.0.0.1", 9445)) {
            OutputStream out = socket.getOutputStream();
            out.write("pointer ready\n".getBytes());
            out.flush();
        }
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("NetworkServicePhone").stream()
                .anyMatch(log -> log.msg.equals("onLine()=pointer ready")), 5000));
        host.shutdown();
        AndroidHost.waitUntilFree(9445);
    }
}
