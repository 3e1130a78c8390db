/*
 * Runs a listening thread, started by the constructor, that accepts TCP connections on the given
 * port and starts one ClientHandler thread for each. Each handler reads one chunk of up to 1024
 * characters and passes it, with the still-open socket, to the listener. Accept times out every 5
 * seconds so the loop can re-check the running flag, which means shutdown() takes effect within
 * one timeout. Listeners answer and close later through the static writeBytes and closeSocket
 * helpers, and both helpers swallow errors.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketServer extends Thread {

    public interface RequestListener {
        public void onRequest(Socket socket, String request);
    }

    private int port;
    private RequestListener listener; 
    /**
     * Volatile because shutdown() clears it from another thread while run() reads it in the accept
     * loop.
     */
    private volatile boolean running = false;


    public SocketServer(int port, RequestListener listener) {
        this.port = port;
        this.listener = listener;
        // The thread starts only after both fields are assigned, so run() always sees the port and
        // listener.
        start();
    }

    public void run() {
        running = true;
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            // The 5000 ms limit bounds how long a pending accept keeps the loop from noticing
            // shutdown().
            ss.setSoTimeout(5000);
            while (running) {
                Socket socket = null;
                try {
                    socket = ss.accept();
                } catch (SocketTimeoutException e) {
                    // A timeout is not an error; only other exceptions leave the loop and close
                    // the server socket.
                    continue;
                }

                // No reference is kept, so the server cannot stop or wait for handlers already
                // running.
                new ClientHandler(socket);
            }

        } catch (Exception e) {
        }

        if (ss != null) {
            try {
                ss.close();
            } catch (Exception e) {
            }
        }
        running = false;
    }

    public void shutdown() { 
        running = false;
    }

    public class ClientHandler extends Thread {
        private Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
            start();
        }

        public void run() {
            BufferedReader in = null;
            boolean handedOver = false;
            try {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                char[] buffer = new char[1024];    
                // A single read returns whatever has arrived so far, up to 1024 chars. If the
                // stream ends first, c is -1 and request stays empty.
                int c = in.read(buffer, 0, 1024);
                String request = "";
                if (c >= 1) {
                    request = new String(buffer, 0, c);
                }
                // The listener takes over the socket and is responsible for closing it
                if (listener != null) {
                    // This is set before the call, so if onRequest throws, finally still leaves
                    // the socket to the listener.
                    handedOver = true;
                    listener.onRequest(this.socket, request);
                }
            } catch (Exception e) {
            } finally {
                if (!handedOver) {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static void writeBytes(Socket socket, byte[] buffer) {
        if (socket != null && buffer != null) {
            try {
                // The whole array is written, and any failure is dropped silently.
                socket.getOutputStream().write(buffer, 0, buffer.length);
            } catch (Exception e) {
            }
        }
    }


    public static void closeSocket(Socket socket) {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e) {
        }
    }

}
