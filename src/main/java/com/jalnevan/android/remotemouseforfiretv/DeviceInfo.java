/*
 * Builds one discovered device from a record split on ":::", reading ip, name, model and udn from
 * parts 0, 2, 4 and 5. A record with fewer than six parts throws.
 */
package com.jalnevan.android.remotemouseforfiretv;

public class DeviceInfo {
	String name = "";
	String model = "";
	String ip = "";
	String udn = "";

	public DeviceInfo(String info) {
		String[] parts = info.split(":::");
		this.name = parts[2] != null ? parts[2] : "";
		this.model = parts[4] != null ? parts[4] : "";
		this.ip = parts[0] != null ? parts[0] : "127.0.0.1";
		this.udn = parts[5] != null ? parts[5] : "";
	}
}
