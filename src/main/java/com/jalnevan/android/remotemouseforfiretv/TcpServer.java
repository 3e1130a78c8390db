/*
 * Accepts connections one at a time on its own thread, reads a single text line from each, passes
 * it to onLine, and closes the connection before accepting the next. Accept times out every 5
 * seconds so the loop notices shutdown(). Any other exception ends the server. The reader and
 * socket from the last connection, along with the server socket, are closed after the loop.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpServer extends Thread {

    public interface LineListener {
        public void onLine(String line);
    }

    private int port;
    private volatile boolean running = false;
    private LineListener listener; 

    private String label = "";


    public TcpServer(int port, LineListener listener) {
        this.port = port;
        this.listener = listener;
        start();
        // Logged after start(), so this message may appear after the thread's STARTED log.
        Log.d("TcpServer", "TcpServer created on port:" + this.port);
    }

    public void run() {
        BufferedReader reader = null;
        Log.d("TcpServer", "TcpServer STARTED on port:" + port);
        running = true;
        ServerSocket ss = null;
        Socket s = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ss.setSoTimeout(5000);

            while (running) {
                try {
                    s = ss.accept();
                } catch (SocketTimeoutException e) {
                    Log.d("TcpServer", "TcpServer Timeout");
                    continue;
                }

                reader = new BufferedReader(new InputStreamReader(s.getInputStream()));

                // readLine returns null if the client closes without sending a line.
                String line = reader.readLine();

                // A null line skips the listener, but the connection is still logged and closed.
                if (listener != null && line != null) {
                    listener.onLine(line);
                }
                // String.valueOf logs the text "null" for a connection that sent no line.
                Log.d("TcpServer", String.valueOf(line));
                // one line a connection, so it is closed before the next one is taken
                s.close();
            }
        } catch (Exception e) {
            Log.d("TcpServer", "TcpServer EXCEPTION(1)! " + e.toString());
        } 
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                Log.d("TcpServer", "TcpServer reader.close() EXCEPTION");
            }
        }
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                Log.d("TcpServer", "TcpServer s.close() EXCEPTION");
            }
        }
        if (ss != null) {
            try {
                ss.close();
            } catch (Exception e) {
                Log.d("TcpServer", "TcpServer ss.close() EXCEPTION");
            }
        }
        // This is reached on both a normal stop and an exception, so the flag always ends false.
        running = false;
        Log.d("TcpServer", "TcpServer STOPPED on port:" + port);
    }

    public void shutdown() {
        running = false;
    }

}
