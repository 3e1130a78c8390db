/*
 * Connects to host:port on its own thread, started by the constructor, and reports the outcome
 * through the listener. It then reads repeatedly into a 1 MiB buffer, passing each chunk to onData
 * until end of stream, an exception or disconnect(). send() writes from callers' threads through
 * the stream that run() sets up. Until the connection exists, outputStream is null and send() does
 * nothing. disconnect() clears the flag and closes the socket, which makes a blocked read throw,
 * so onError is reported then.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient extends Thread {

    public interface ConnectionListener {
        public void onConnected(String label);
        public void onData(byte[] buffer, int length);
        public void onError(String label);
    }

    private String host;
    private int port;
    private int timeout;
    private volatile boolean running = false;
    /**
     * Volatile so that send() and disconnect() on other threads see what run() assigned.
     */
    private volatile Socket socket = null;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private ConnectionListener listener; 

    private String label = "";


    public TcpClient(String host, int port, int timeout, ConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.listener = listener;
        start();
    }

    public void run() {
        // The buffer is allocated once and reused for every read, so onData must copy what it
        // needs before returning.
        byte[] inBuffer = new byte[1024*1024];
        running = true;
        try {
            socket = new Socket();
            // This is the read timeout. An expired read throws into the catch below, ending the
            // loop with onError.
            socket.setSoTimeout(timeout);

            // On Fire TV devices, bind local connections to the Wi-Fi Direct interface address
            if ((Build.MODEL.startsWith("AFT")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && (host.equals("127.0.0.1") || host.equals("localhost"))) {
                String p2pIp = DeviceUtils.getP2pIpAddress("192.168.49.1");
                try {
                    // Port 0 lets the system pick any free local port on that address.
                    socket.bind(new InetSocketAddress(p2pIp, 0));
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(label);
                    }
                    running = false;
                    socket.close();
                    // This returns early, so the stream closes below are skipped. The streams were
                    // never opened at this point.
                    return;
                }
            }

            // This 8000 ms connect limit is separate from the read timeout set above.
            socket.connect(new InetSocketAddress(host, port), 8000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // With a connected socket but no listener, nothing is reported, yet the read loop
            // below still runs.
            if (socket.isConnected() && listener != null) {
                listener.onConnected(label);
            } else {
                if (!socket.isConnected()) {
                    if (listener != null) {
                        listener.onError(label);
                    }
                    running = false;
                }
            }
            while (running) {
                // Zeroing means bytes past length hold 0 rather than data from an earlier, longer
                // read.
                Arrays.fill(inBuffer, (byte)0);
                int length = inputStream.read(inBuffer, 0, inBuffer.length);
                // A clean end of stream leaves quietly, without onError.
                if (length == -1) {
                    break;
                }
                if (listener != null) {
                    listener.onData(inBuffer, length);
                }

            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(label);
            }
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    // one write at a time, in the order of the calls
    public synchronized void send(final AdbMessage message, final int length) {
        try {
            if (outputStream != null) {
                // length lets the caller send only a prefix of the message buffer. A length beyond
                // the buffer throws and is reported as onError.
                outputStream.write(message.getBuffer(), 0, length);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(label);
            }
        }
    }

    public void disconnect() {
        // The flag alone would not wake a blocked read, so closing the socket is what ends run().
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
    }

}
