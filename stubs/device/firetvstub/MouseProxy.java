/*
 * Stand-in for the Fire TV's mouse proxy (the device program mousepxy), which can't be had here.
 * Plain: it logs each command sent to it on UDP and runs none; it accepts TCP connections on the same
 * port, which is what the app's liveness probe looks for.
 * Run: java stubs/device/firetvstub/MouseProxy.java [port, 9445]
 */
package firetvstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MouseProxy {
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final DatagramSocket udp;
    private final ServerSocket tcp = new ServerSocket();
    private final List<Thread> threads = new ArrayList<>();

    public MouseProxy(int port) throws IOException {
        udp = new DatagramSocket(port);
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(port));
    }

    public static void main(String[] args) throws IOException {
        new MouseProxy(args.length > 0 ? Integer.parseInt(args[0]) : 9445).start();
    }

    public MouseProxy start() {
        threads.add(new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    String command = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    System.out.println("mousepxy: " + command);
                    log.add(command);
                } catch (IOException e) {
                    // closed
                }
            }
        }));
        threads.add(new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket probe = tcp.accept()) {
                    System.out.println("mousepxy: probed from " + probe.getRemoteSocketAddress());
                } catch (IOException e) {
                    // closed
                }
            }
        }));
        threads.forEach(Thread::start);
        return this;
    }

    // returns once the ports are let go of, which happens only when the threads leave receive() and accept()
    public void close() throws IOException {
        udp.close();
        tcp.close();
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
