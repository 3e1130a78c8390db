/*
 * Sends text commands as UDP datagrams to port 9444 on the device stored under pref_key_device_ip,
 * each on a new thread so callers do not block. Discovery callbacks save the chosen device's
 * address, name, model and udn to preferences and then resolve the address again. The sender
 * threads read address and socket, while the synchronized discovery callbacks update deviceIp and
 * address. close stops discovery and releases the socket.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashSet;

public class RemoteKeySender implements DialDiscovery.DeviceListener {

	private DialDiscovery discovery = null;
	private DatagramSocket socket = null;
	private InetAddress address = null;
	private String deviceIp = null;
	private LinkedHashSet<String> seenDevices = null;
	private Context context = null;

	/**
	 * Sends to the device chosen in the prefs, and looks for Fire TVs to take the first one found
	 * when none is chosen yet, or to follow the chosen one to a new address.
	 */
	public RemoteKeySender(Context context) {
		this.context = context;
		this.seenDevices = new LinkedHashSet<String>();
		try {
			// If the socket cannot be created it stays null, and every later send throws inside
			// sendPacket, where the exception is swallowed.
			this.socket = new DatagramSocket();
		} catch (Exception e) {
		}
		// The address is resolved before discovery starts, so a device already stored gets
		// commands straight away.
		refreshDeviceAddress();
		try {
			// This is the SSDP multicast group.
			this.discovery = new DialDiscovery(InetAddress.getByName("239.255.255.250"), this);
			this.discovery.addIncludeFilters(DialDiscovery.fireTvNames);
			this.discovery.addExcludeFilters(DialDiscovery.ignoredDeviceTexts);
			this.discovery.startNsdDiscovery(context, DialDiscovery.amazonServiceType);
			new Thread(this.discovery).start();
		} catch (Exception e) {
		}
	}

	public void close() {
		try {
			if (this.discovery != null) {
				this.discovery.close();
			}
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception e) {
		}
	}

	public void refreshDeviceAddress() {
		this.deviceIp = Prefs.getString(context, "pref_key_device_ip", "127.0.0.1");
		try {
			// If resolution fails, the previous address is kept and sends keep going there.
			this.address = InetAddress.getByName(deviceIp);
		} catch (Exception e) {
		}
	}

	public void sendCommand(String command) {
		String host = this.deviceIp;
		int port = 9444;
		boolean sync = false;
		if (this.deviceIp != null && !this.deviceIp.equals("127.0.0.1")) {
			sendAsync(host, port, sync, command);
		}
	}

	private void sendAsync(final String host, final int port,
			final boolean sync, final String command) {
		new Thread(new Runnable() {
			public void run() {
				sendPacket(host, port, sync, command);
			}
		}).start();
	}

	public void sendPacket(String host, int port, boolean sync, String command) {
		try {
			DatagramPacket packet = new DatagramPacket(command.getBytes(),
					command.getBytes().length, this.address != null ? this.address
							: InetAddress.getByName(host), port);
			this.socket.send(packet);
			if (sync) {
				byte[] receiveData = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);
				this.socket.setSoTimeout(5000);
				this.socket.receive(receivePacket);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void onDeviceFound(String info) {
		try {
			String[] parts = info.split(":::");
			// At least six parts are needed because DeviceInfo reads index 5.
			if (parts.length >= 6) {
				DeviceInfo d = new DeviceInfo(info);
				// Each IP is handled once per sender instance, so repeated announcements from the
				// same address are ignored.
				if (this.seenDevices.add(d.ip)) {
					String defaultIp = Prefs.getString(context, "pref_key_device_ip", "127.0.0.1");
					// With no stored device, the first Fire TV found becomes the chosen one and
					// all four of its fields are saved.
					if (defaultIp.equals("127.0.0.1")) {
						if (this.deviceIp != null
								&& this.deviceIp.equals("127.0.0.1")) {
							this.deviceIp = d.ip;
						}
						Prefs.putString(context, "pref_key_device_ip", d.ip);
						Prefs.putString(context, "pref_key_device_name", d.name);
						Prefs.putString(context, "pref_key_device_model",
								d.model);
						Prefs.putString(context, "pref_key_device_udn", d.udn);
						this.refreshDeviceAddress();
					} else {
						String defaultUdn = Prefs.getString(context, "pref_key_device_udn", "");
						// With a stored device, only an announcement carrying the same udn can
						// change its address, which covers a device whose IP changed after a new
						// DHCP lease.
						if (defaultUdn.equals(d.udn)) {
							if (!defaultIp.equals(d.ip)) {
								Prefs.putString(context, "pref_key_device_ip", d.ip);
								this.refreshDeviceAddress();
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void onSearchEnded() {
	}

}
