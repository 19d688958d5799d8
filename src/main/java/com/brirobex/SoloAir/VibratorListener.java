package com.brirobex.SoloAir;

/**
 * Whether the device has a vibrator; set when the haptic effects are set up.
 */
public class VibratorListener {
	/**
	 * This stays false until a SoundEffectPlayer is built.
	 */
	public static boolean available;
}
