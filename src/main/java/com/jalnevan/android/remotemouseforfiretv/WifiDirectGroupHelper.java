/*
 * createGroup asks WifiP2pManager to form a group with this device as its owner. It only logs the
 * outcome, and callers get no callback or result.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

/**
 * Creates the Wi-Fi Direct group whose p2p interface local ADB connections bind to
 * (DeviceUtils.getP2pIpAddress).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiDirectGroupHelper {
	private Context context;

	public WifiDirectGroupHelper(Context context) {
		this.context = context;
	}

	public void createGroup() {
		try {
			WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// Tying the channel to the main looper makes the ActionListener run on the main
			// thread; the null argument registers no listener for a lost channel.
			WifiP2pManager.Channel channel = manager.initialize(context, context.getMainLooper(), null);
			manager.createGroup(channel, new WifiP2pManager.ActionListener() {
				public void onSuccess() {
					Log.d("WifiDirectGroupHelper", "group created");
				}

				public void onFailure(int reason) {
					Log.d("WifiDirectGroupHelper", "group not created: " + reason);
				}
			});
		} catch (Exception e) {
		}
	}
}
