/*
 * Robolectric tests that drive the ADB classes against an AdbDaemon stub on port 5555, which
 * stores files under a fresh device folder for each test. The shell, sequence and push tests
 * collect the stages each command reports through its callback and compare them with the exact
 * order expected. The daemon's log shows what reached it. Later tests close the daemon to check
 * timeouts, cut frames by hand to test MessageReader and RingBuffer, and use a plain ServerSocket
 * to test TcpClient.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import firetvstub.AdbDaemon;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbSessionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AdbDaemon daemon;
    /**
     * Synchronized because the callbacks add to it from session threads while the test thread
     * reads it.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startDaemon() throws Exception {
        // Started fresh for each test and closed after it, so no state on 5555 carries over from
        // one test to the next.
        daemon = new AdbDaemon(5555, tmp.newFolder("device")).start();
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    @Test
    public void shellCommandReportsItsStagesAndCollectsTheOutput() {
        // The service string carries the shell: prefix and ends with \0; the same kind of call
        // without shell: is refused in aServiceTheDeviceRefusesFails.
        AdbShellCommand cmd = new AdbShellCommand("127.0.0.1", 5555, "shell:/system/bin/input keyevent '22'\0",
                (state, info) -> states.add(state.name()));
        cmd.waitAndSend(200, 50, 700);
        // Exactly three stages in this order, so any extra or repeated report fails the test.
        assertEquals(List.of("TCP_CONNECTED", "ADB_CONNECTED", "SUCCESS"), states);
        assertEquals(List.of("received: /system/bin/input keyevent '22'"), cmd.outputLines);
        assertTrue(daemon.log.contains("OPEN shell:/system/bin/input keyevent '22'"));
    }

    @Test
    public void shellSequenceWritesItsCommandIntoTheShell() {
        AdbShellSequence seq = new AdbShellSequence("127.0.0.1", 5555, "echo hello\r\n",
                (state, info) -> states.add(state.name()));
        seq.waitAndSend(2000, 100, 0);
        assertEquals(List.of("TCP_CONNECTED", "ADB_CONNECTED", "SUCCESS", "SUCCESS"), states);
        assertTrue(daemon.log.contains("WRTE echo hello"));
        assertEquals(List.of("received: echo hello"), seq.outputLines);
        // Checked right after waitAndSend returns, so the sequence's thread must already have
        // ended.
        assertFalse(seq.isAlive());
    }

    @Test
    public void pushStoresTheFileInChunksAndReportsPercents() throws Exception {
        // 10000 bytes from a seeded Random, so the content is the same on every run.
        byte[] content = new byte[10000];
        new Random(7).nextBytes(content);
        File file = tmp.newFile("nativeinput22");
        Files.write(file.toPath(), content);
        AdbPushCommand push = new AdbPushCommand(RuntimeEnvironment.getApplication(), "127.0.0.1", 5555,
                file.getPath(), "/data/local/tmp/.remotemouse/nativeinput22", (state, info) ->
                states.add(state == AdbPushCommand.PushState.ADB_DATA_PERCENT ? info : state.name()));
        push.waitAndSend(500, 100, 300);
        // The percents fit chunks of 4096 bytes rounded down: 4096 of 10000 is 40 and 8192 of
        // 10000 is 81.
        assertEquals(List.of("TCP_CONNECTED", "ADB_CONNECTED", "40", "81", "100", "SUCCESS"), states);
        // The daemon keeps pushed files under the device folder, so the remote path is read back
        // from there and must match byte for byte.
        assertArrayEquals(content, Files.readAllBytes(
                new File(tmp.getRoot(), "device/data/local/tmp/.remotemouse/nativeinput22").toPath()));
    }

    @Test
    public void withNothingOnThePortEachReportsItsTimeoutAndEnds() throws Exception {
        // With the daemon closed nothing listens on 5555, so each command reports only
        // TCP_TIMEOUT.
        daemon.close();
        new AdbShellCommand("127.0.0.1", 5555, "shell:ls\0", (state, info) -> states.add("shell " + state))
                .waitAndSend(500, 50, 0);
        new AdbShellSequence("127.0.0.1", 5555, "ls\r\n", (state, info) -> states.add("sequence " + state))
                .waitAndSend(500, 50, 0);
        File file = tmp.newFile("cinput");
        new AdbPushCommand(RuntimeEnvironment.getApplication(), "127.0.0.1", 5555, file.getPath(), "/x",
                (state, info) -> states.add("push " + state)).waitAndSend(500, 50, 0);
        // Leaves time for late callbacks, so an extra state after a timeout would still be caught.
        DeviceUtils.sleep(300);
        assertEquals(List.of("shell TCP_TIMEOUT", "sequence TCP_TIMEOUT", "push TCP_TIMEOUT"), states);
    }

    @Test
    public void aServiceTheDeviceRefusesFails() {
        // Without the shell: prefix the daemon refuses the service, so FAIL follows ADB_CONNECTED
        // and no output is kept.
        AdbShellCommand cmd = new AdbShellCommand("127.0.0.1", 5555, "ls -la\0", (state, info) -> states.add(state.name()));
        cmd.waitAndSend(500, 50, 1500);
        assertEquals(List.of("TCP_CONNECTED", "ADB_CONNECTED", "FAIL"), states);
        assertTrue(cmd.outputLines.isEmpty());
    }

    @Test
    public void readerCutsFramesOnlyOnceTheyAreWhole() {
        // A bare OKAY is 24 header bytes; the WRTE with 2 data bytes is 26.
        AdbMessage okay = new AdbMessage(1497451343, 7, 1, null, 0);
        AdbMessage write = new AdbMessage(1163154007, 8, 1, "ab".getBytes(), 2);
        byte[] both = new byte[50];
        System.arraycopy(okay.getBuffer(), 0, both, 0, 24);
        System.arraycopy(write.getBuffer(), 0, both, 24, 26);
        MessageReader reader = new MessageReader();
        // 40 bytes hold the whole OKAY but only 16 bytes of the WRTE, so one frame comes out and
        // the next read gives null.
        reader.readBytes(both, 0, 40);
        assertEquals(7, reader.readMessage().getArg0());
        assertNull(reader.readMessage());
        // The last 10 bytes complete the WRTE, which is then read with its two data bytes.
        reader.readBytes(both, 40, 10);
        AdbMessage read = reader.readMessage();
        assertEquals(8, read.getArg0());
        assertEquals("ab", new String(read.getBuffer(), 24, read.getDataLength()));

        // a frame past 4096 data bytes is dropped and the frame behind it is still read
        byte[] oversized = new byte[24 + 5000];
        // Copies the WRTE's first 12 header bytes and writes a data length of 5000 at offset 12.
        System.arraycopy(write.getBuffer(), 0, oversized, 0, 12);
        System.arraycopy(DeviceUtils.toBytesLittleEndian(5000), 0, oversized, 12, 4);
        reader.readBytes(oversized, 0, oversized.length);
        // A valid OKAY right behind the oversized frame must still be found.
        reader.readBytes(okay.getBuffer(), 0, 24);
        assertEquals(7, reader.readMessage().getArg0());

        // bytes that wrap past the end of the ring are peeked in order
        RingBuffer ring = new RingBuffer(8);
        ring.write("abcdef".getBytes(), 0, 6);
        ring.read(new byte[4], 0, 4);
        ring.write("ghij".getBytes(), 0, 4);
        byte[] peeked = new byte[6];
        assertEquals(6, ring.peek(peeked, 0, 6));
        assertEquals("efghij", new String(peeked));
    }

    @Test
    public void clientSendsItsFramesInOrderAndReportsAFailedConnect() throws Exception {
        TcpClient.ConnectionListener listener = new TcpClient.ConnectionListener() {
            public void onConnected(String label) {
                states.add("connected");
            }

            public void onData(byte[] buffer, int length) {
            }

            public void onError(String label) {
                states.add("error");
            }
        };
        // Port 5556 keeps this plain server apart from the daemon on 5555.
        try (ServerSocket server = new ServerSocket(5556)) {
            TcpClient client = new TcpClient("127.0.0.1", 5556, 10000, listener);
            DataInputStream in = new DataInputStream(server.accept().getInputStream());
            // send is only called after onConnected has fired.
            while (!states.contains("connected")) {
                DeviceUtils.sleep(10);
            }
            // 300 frames with arg0 from 0 to 299; reading them back in order checks that quickly
            // queued sends are neither lost nor reordered.
            for (int i = 0; i < 300; i++) {
                client.send(new AdbMessage(1497451343, i, 0, null, 0), 24);
            }
            byte[] frame = new byte[24];
            for (int i = 0; i < 300; i++) {
                in.readFully(frame);
                // arg0 sits at offset 4 of each 24-byte header.
                assertEquals(i, DeviceUtils.readIntLittleEndian(frame, 4));
            }
            client.disconnect();
            // join checks that disconnect ends the client thread.
            client.join();
        }
        states.clear();
        daemon.close();
        // Nothing listens on 5555 now, so the failed connect must call onError once and never
        // onConnected.
        TcpClient refused = new TcpClient("127.0.0.1", 5555, 1000, listener);
        refused.join(3000);
        assertEquals(List.of("error"), states);
    }
}
