/*
 * Each send opens a new socket, resolves host, writes the text as one UTF-8 datagram and closes
 * the socket. Errors are dropped, so a failed send is silent.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends each text as one UDP datagram to host:port.
 */
public class UdpSender {
	private String host;
	private int port;

	public UdpSender(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void send(String text) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] data = text.getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} catch (Exception e) {
		} finally {
			// Runs even when resolving or sending failed, so no socket is left open.
			if (socket != null) {
				socket.close();
			}
		}
	}
}
