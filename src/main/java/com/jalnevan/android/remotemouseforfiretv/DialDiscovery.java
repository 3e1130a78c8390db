/*
 * Finds DIAL devices with SSDP M-SEARCH over UDP and reports those whose description matches the
 * filters. The constructor opens a broadcast socket with a 10 s receive timeout and builds, but
 * does not start, a sender thread. run() starts that thread and any NSD discovery, then receives
 * responses on the same socket until listening turns false. Each DIAL response with a LOCATION
 * starts a thread that fetches the description XML, filters it and reports the device. Filters and
 * startNsdDiscovery must come before run().
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

public class DialDiscovery implements NsdDiscovery.HostListener, Runnable {
	public static String androidTvServiceType = "_androidtvremote._tcp";
	public static String castServiceType = "_googlecast._tcp";
	public static String amazonServiceType = "_amzn-wplay._tcp";
	public static final String[] fireTvNames = {"FireTV", "AFT", "Fire", "Amazon"};
	public static final String[] ignoredDeviceTexts = {"Some Ignore Device Text"};

	/**
	 * Incremented once for every received packet that is handled.
	 */
	private volatile int responseCount = 0;
	/**
	 * running stops the sender loop, and listening stops the receive loop in run().
	 */
	private volatile boolean running = true;
	private volatile boolean listening	= true;
	private DatagramSocket socket;
	private volatile NsdDiscovery discovery = null;
	private Thread thread;

	private int searchIntervalMs;
	private final InetAddress address;
	private DeviceListener	listener;

	private ArrayList<String> includeFilters = new ArrayList<String>(10);
	private ArrayList<String> excludeFilters = new ArrayList<String>(10);

	public DialDiscovery(InetAddress address, DeviceListener listener) {
		listening = true;
		this.address = address;
		this.listener = listener;
		// If the socket cannot be created, the constructor returns early, leaving socket and
		// thread null.
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(10000);
		} catch (Exception e) {
			return;
		}
		searchIntervalMs = 0;
		thread = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						sendSearch();
						sendSearchTo("255.255.255.255");
						DeviceUtils.sleepSilently(5000);
						searchIntervalMs += 5000;
						// Trace: each round adds 5000, and the seventh round reaches 35000 >
						// 30000, so seven rounds run, about 35 s.
						if (searchIntervalMs > 30000) {
							searchIntervalMs = 30000;
							running = false;
							listening = false;
						}
					} catch (Exception e) {
					}
				}
				// Called on the sender thread whether the loop stopped on time or because run()
				// cleared running.
				if (listener != null) {
					listener.onSearchEnded();
				}
				listening = false;
			}
		});
	}

	public void startNsdDiscovery(Context context, String serviceType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			discovery = new NsdDiscovery(context, serviceType, this);
		}
	}

	public void addIncludeFilters(String[] filters) {
		includeFilters.addAll(Arrays.asList(filters));
	}

	public void addExcludeFilters(String[] filters) {
		excludeFilters.addAll(Arrays.asList(filters));
	}

	/**
	 * Blocks the calling thread for the whole search.
	 */
	public void run() {
		DatagramPacket packet;
		byte[] buffer = new byte[4096];
		thread.start();
		if (discovery != null) {
			discovery.startDiscovery();
		}
		while (listening) {
			try {
				packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handleResponse(packet);
			} catch (InterruptedIOException iioe) {
				continue;
			} catch (IOException ioe) {
				// Any other error, including receiving on a closed socket, ends the loop.
				break;
			} catch (Exception e) {
				break;
			}
		}
		// Stops and interrupts the sender, then closes the socket and NSD discovery.
		running = false;
		thread.interrupt();
		close();
	}

	private void sendSearch() {
		try {
			DatagramPacket dgram = buildSearchPacket(socket.getLocalPort());
			socket.send(dgram);
		} catch (Exception e) {}
	}

	private void sendSearchTo(String ip) {
		try {
			// Same request as buildSearchPacket, but sent to the given ip on port 1900. Lookup or
			// send errors are ignored.
			String msg = "M-SEARCH * HTTP/1.1" + "\r\n" +
					"HOST: 239.255.255.250:1900" + "\r\n" +
					"MAN: \"ssdp:discover\"" + "\r\n" +
					"MX: 2" + "\r\n" +
					"ST: urn:dial-multiscreen-org:service:dial:1" + "\r\n\r\n";
			byte[] buffer = msg.getBytes();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ip), 1900);
			socket.send(packet);
		} catch (Exception e) {}
	}

	/**
	 * Each step has its own try, so a socket error does not skip stopping NSD.
	 */
	public synchronized void close() {
		try { if (socket != null) socket.close(); } catch (Exception e) {}
		try { if (discovery != null) { discovery.stopDiscovery(); } } catch (Exception e) {}
	}

	private DatagramPacket buildSearchPacket(int port) {
		String msg = "M-SEARCH * HTTP/1.1" + "\r\n" +
				"HOST: 239.255.255.250:1900" + "\r\n" +
				"MAN: \"ssdp:discover\"" + "\r\n" +
				"MX: 2" + "\r\n" +
				"ST: urn:dial-multiscreen-org:service:dial:1" + "\r\n\r\n";
		byte[] buffer = msg.getBytes();
		// Goes to the address given to the constructor.
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, 1900);
		return packet;
	}

	private void handleResponse(DatagramPacket packet) {
		try {
			boolean isDial = false;
			String location = null;
			responseCount++;
			String response = new String(packet.getData(), 0, packet.getLength());
			// Splits the response into its CRLF-separated header lines.
			String [] parts = response.trim().split("\r\n");
			for (String p : parts) {
				p = p.trim();
				// Matches only "LOCATION" or "location", not mixed case.
				if (p.startsWith("LOCATION") || p.startsWith("LOCATION".toLowerCase())) {
					// Skips "LOCATION: " (10 chars), which leaves the description URL.
					location = p.substring(10).trim();
				} else
				if (p.startsWith("ST") || p.startsWith("ST".toLowerCase())) {
					// substring(4) skips "ST: ".
					String method = p.substring(4).trim();
					// The target must match exactly or in all capitals.
					if (method.equals("urn:dial-multiscreen-org:service:dial:1") || method.equals("urn:dial-multiscreen-org:service:dial:1".toUpperCase())) {
						isDial = true;
					}
				}
			}
			// A device description is fetched only when both the DIAL ST and a LOCATION were seen.
			if (isDial && location != null) {
				fetchDeviceInfo(location);
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs each fetch on its own thread, so several may read the filter lists at once.
	 */
	private void fetchDeviceInfo(final String location) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String xml = new HttpFetcher().fetch(location).getBodyText();
					boolean hasFilter = false;
					// With no include filters, hasFilter stays false and no device is ever
					// reported.
					for (String filter : includeFilters) {
						if (xml.contains(filter)) {
							hasFilter = true;
							break;
						}
					}
					boolean exclude = false;
					for (String filter : excludeFilters) {
						if (xml.contains(filter)) {
							exclude = true;
							break;
						}
					}
					if (hasFilter && !exclude) {
						String hostAndPort = location.replace("http://", "").split("/")[0];
						// A missing closing tag makes substring throw, and the catch drops the
						// device silently.
						String name = xml.substring(xml.indexOf("<friendlyName>") + "<friendlyName>".length(),
								xml.indexOf("</friendlyName>"));
						String manufacturer = xml.substring(xml.indexOf("<manufacturer>") + "<manufacturer>".length(),
								xml.indexOf("</manufacturer>"));
						String model = xml.substring(xml.indexOf("<modelName>") + "<modelName>".length(),
								xml.indexOf("</modelName>"));
						String udn = xml.substring(xml.indexOf("<UDN>") + "<UDN>".length(),
								xml.indexOf("</UDN>"));
						if (listener != null) {
							// ":" becomes ":::", so the result reads
							// host:::port:::name:::manufacturer:::model:::udn.
							listener.onDeviceFound(hostAndPort.replace(":", ":::") + ":::" + name + ":::" + manufacturer + ":::" + model + ":::" + udn);
						}
					}
				} catch (Exception e) {}
			}
		}).start();
	}

	/**
	 * Hosts found through NSD get a direct M-SEARCH, and their responses arrive in run().
	 */
	public synchronized void onHostFound(String host) {
		sendSearchTo(host);
	}

	/**
	 * Both methods are called from background threads.
	 */
	public interface DeviceListener {
		void onDeviceFound(String info);
		void onSearchEnded();
	}
}
