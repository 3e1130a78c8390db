/*
 * A timer task that asks the chosen device whether its server is running. It first sends a UDP
 * "STATUS" datagram to port 9444 and, if that throws, makes a TCP request to port 9446. The reply
 * is parsed with ServiceStatus. If the device answers but its server is down, the server is
 * started through ADB and the task stays scheduled to check again. Once the device reports the
 * server running, the task cancels itself. Holding the context weakly means the task does nothing
 * once that context has been collected.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.TimerTask;

public class PhoneStatusTask extends TimerTask {
	private WeakReference<Context> contextRef = null;

	public PhoneStatusTask(Context ctx) {
		this.contextRef = new WeakReference<Context>(ctx);
	}

	public void run() {
		try {
			Context ctx = this.contextRef.get();
			if (ctx != null) {
				this.checkConnection(ctx);
			}
		} catch (Exception e) {
		}
	}

	private void checkConnection(Context ctx) {
		boolean connectionFailed = false;
		String deviceIp = null;
		boolean serverRunning = true;
		DatagramSocket clientSocket = null;
		try {
			deviceIp = Prefs.getString(ctx, "pref_key_device_ip", "127.0.0.1");
			if (deviceIp.equals("127.0.0.1")) {
				return;
			}
			String statusMessage = "STATUS";
			clientSocket = new DatagramSocket();
			clientSocket.setReuseAddress(true);
			clientSocket.setSoTimeout(5000);
			InetAddress IPAddress = InetAddress.getByName(deviceIp);
			DatagramPacket sendPacket = new DatagramPacket(statusMessage.getBytes(), statusMessage.length());
			sendPacket.setAddress(IPAddress);
			sendPacket.setPort(9444);
			clientSocket.send(sendPacket);
			byte[] receiveData = new byte[512];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length - 1);
			clientSocket.receive(receivePacket);
			int count = receivePacket.getLength();
			String status = "";
			// A reply shorter than two bytes becomes an empty string, which parse turns into a
			// status with serverRunning false, leading to a restart.
			if (count >= 2) {
				status = new String(receivePacket.getData(), 0, count);
			}
			ServiceStatus ss = ServiceStatus.parse(status);
			if (!ss.isServerRunning()) {
				serverRunning = false;
			}
			connectionFailed = false;
		} catch (Exception e) {
			connectionFailed = true;
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
		// The TCP fallback runs only when the UDP exchange threw, for example on the 5 s receive
		// timeout.
		if (connectionFailed) {
			Socket s = null;
			try {
				s = new Socket();
				s.setSoTimeout(5000);
				s.connect(new InetSocketAddress(deviceIp, 9446), 5000);
				InputStream is = s.getInputStream();
				OutputStream os = s.getOutputStream();
				String statusMessage = "STATUS";
				os.write(statusMessage.getBytes());
				os.flush();
				byte[] receiveData = new byte[2048];
				Arrays.fill(receiveData, (byte) 0);
				int count = is.read(receiveData, 0, receiveData.length);
				// A TCP reply shorter than two bytes leaves connectionFailed true, so neither a
				// restart nor a cancel happens and the next timer run tries again.
				if (count >= 2) {
					String status = new String(receiveData, 0, count, "UTF-8");
					ServiceStatus ss = ServiceStatus.parse(status);
					if (!ss.isServerRunning()) {
						serverRunning = false;
					}
					connectionFailed = false;
				}
				s.close();
			} catch (Exception e) {
				SocketServer.closeSocket(s);
			}
		}
		// Reached only when one of the probes got a usable reply.
		if (!connectionFailed) {
			DeviceUtils.sleepSilently(250);
			if (!serverRunning) {
				ServiceStatus.startServerAsync(ctx);
			} else {
				this.cancel();
			}
		}
	}
}
