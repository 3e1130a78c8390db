/*
 * The constructor starts a thread on run. run binds the socket and calls the listener with each
 * datagram and its bytes decoded as UTF-8. stop can be called from any thread: it clears the flag
 * and closes the socket, which makes a blocked receive throw and ends the loop.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * A UDP server on port that hands each packet and its text to the listener, on its own thread,
 * until stop().
 */
public class UdpListener implements Runnable {

	public interface PacketListener {
		void onPacket(DatagramPacket packet, String data);
	}

	private int port;
	private PacketListener listener;
	private volatile boolean running = true;
	private volatile DatagramSocket socket;

	public UdpListener(int port, PacketListener listener) {
		this.port = port;
		this.listener = listener;
		new Thread(this).start();
	}

	public void run() {
		try {
			socket = new DatagramSocket(port);
			// The same 4096-byte buffer is reused for every packet, so each packet's data holds
			// only until the next receive, and longer datagrams are cut to 4096 bytes.
			byte[] buffer = new byte[4096];
			while (running) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (listener != null) {
					listener.onPacket(packet, new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
				}
			}
		} catch (Exception e) {
		}
		// Any exception, including the one caused by stop's close or by a port already in use,
		// ends the loop and closes the socket.
		stop();
	}

	public void stop() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
}
