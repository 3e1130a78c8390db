/*
 * Maps model codes to readable Fire TV names through a fixed table that is filled once, in a
 * static block. A code missing from the table is returned as it is.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.util.HashMap;

public class DeviceModelUtils {
	
	/**
	 * Written only by the static block below, so lookups afterwards only read it.
	 */
	private static HashMap<String, String> modelNames = new HashMap<>();
	
	static {
		modelNames.put("AFTB", "Fire TV 1");
		modelNames.put("AFTS", "Fire TV 2");
		modelNames.put("AFTN", "Fire TV 3");
		modelNames.put("AFTM", "Fire TV Stick 1");
		modelNames.put("AFTT", "Fire TV Stick 2");
		modelNames.put("AFTMM", "Fire TV Stick 4K");
		modelNames.put("AFTA", "Fire TV Cube");
		modelNames.put("AFTRS", "Fire TV Edition - Element 4K");
		modelNames.put("AFTKMST12", "Fire TV Edition - Toshiba 4K");
		modelNames.put("AFTJMST12", "Fire TV Edition - Insignia 4K");
		modelNames.put("AFTBAMR311", "Fire TV Edition - Toshiba HD");
		modelNames.put("AFTEAMR311", "Fire TV Edition - Insignia HD");
	}
	
	public static String getDisplayName(String modelCode) {
		String displayName;
		if (modelCode != null && modelNames.containsKey(modelCode)) {
			displayName = modelNames.get(modelCode);
			if (displayName == null) {
				displayName = modelCode;
			}
		} else {
			// Unknown codes come back unchanged, so "AFTXYZ" gives "AFTXYZ". A null code gives an
			// empty string, so callers never receive null.
			displayName = modelCode == null ? "" : modelCode;
		}
		return displayName;
	}

}
