/*
 * Wraps Android's NsdManager to browse one DNS-SD service type and pass each resolved host's IP
 * address to a HostListener. startDiscovery registers this object as the discovery listener. Each
 * found service is resolved with its own ResolveListener, and the host address string goes to
 * onHostFound. stopDiscovery unregisters and nulls the manager, so later start or resolve calls do
 * nothing and an instance serves one discovery run. Errors are swallowed throughout.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdDiscovery implements NsdManager.DiscoveryListener {
	public static String androidTvServiceType = "_androidtvremote._tcp";
	public static String castServiceType = "_googlecast._tcp";
	public static String amazonServiceType = "_amzn-wplay._tcp";
	private NsdManager nsdManager;
	private String serviceType;
	private HostListener listener;

	public NsdDiscovery(Context context, String serviceType, HostListener listener) {
		// A null result here turns every later call into a no-op through the null checks.
		nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
		this.serviceType = serviceType;
		this.listener = listener;
	}

	public synchronized void startDiscovery() {
		try {
			if (nsdManager != null) {
				nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
			}
		} catch (Exception e) {}
	}

	public synchronized void stopDiscovery() {
		try {
			if (nsdManager != null) {
				nsdManager.stopServiceDiscovery(this);
				// Nulling the manager makes stop happen once and ignores services found late.
				nsdManager = null;
			}
		} catch (Exception e) {}
	}

	public void onDiscoveryStarted(String regType) {
	}

	public void onServiceFound(NsdServiceInfo service) {
		try {
			// A fresh listener is built for each found service.
			NsdManager.ResolveListener rl = new NsdManager.ResolveListener() {
				public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				}

				public void onServiceResolved(NsdServiceInfo serviceInfo) {
					try {
						if (listener != null) {
							// Only the IP string is passed on; the resolved port is dropped.
							listener.onHostFound(serviceInfo.getHost().getHostAddress());
						}
					} catch (Exception e) {}
				}
			};
			if (nsdManager != null) {
				nsdManager.resolveService(service, rl);
			}
		} catch (Exception e) {}
	}

	public void onServiceLost(NsdServiceInfo service) {}

	public void onDiscoveryStopped(String serviceType) {
	}

	public void onStartDiscoveryFailed(String serviceType, int errorCode) {
		// A failed start also clears the manager through stopDiscovery.
		stopDiscovery();
	}

	public void onStopDiscoveryFailed(String serviceType, int errorCode) {
	}

	public interface HostListener {
		void onHostFound(String host);
	}
}
