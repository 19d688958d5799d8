package com.brirobex.SoloAir;

/**
 * The current chord's name for the displays that show it: the connected Android Wear watch and
 * Samsung Gear.
 */
public class ChordNameDisplay {
	public static final ChordNameDisplay instance = new ChordNameDisplay();

	public void setName(String name) {
		// Both displays are told every time, whichever of them is connected.
		WearBridge.instance.setChord(name);
		SoloAccessoryHub.instance.setChord(name);
	}

	/** A play screen is in front (true) or has left (false); the watches follow it. */
	public void setActive(boolean active) {
		WearBridge.instance.setActive(active);
		SoloAccessoryHub.instance.setActive(active);
	}

	/** True while a watch shows the chord name. */
	public boolean isEnabled() {
		// Either watch being ready or connected is enough.
		return WearBridge.instance.ready || SoloAccessoryHub.instance.connected;
	}

	/** The app stops: the watches are told and disconnected. */
	public void release() {
		WearBridge.instance.disconnect();
		SoloAccessoryHub.instance.disconnect();
	}
}
