// Stand-in for the dalretro session: this device's id and the signed-in user's name (null when signed out).
package com.dalretro.core;

public class Session {
	private static final Session instance = new Session();
	String deviceGuid = "";
	String username;

	public static Session getInstance() {
		return instance;
	}

	public String getDeviceGuid() {
		return deviceGuid;
	}

	public String getUsername() {
		return username;
	}
}
