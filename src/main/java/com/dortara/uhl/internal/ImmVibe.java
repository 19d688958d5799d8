package com.dortara.uhl.internal;

import android.content.Context;

/**
 * This is a JNI-backed vibration engine held as a single lazily created instance.
 */
public final class ImmVibe implements b {
	static {
		try {
			// CUHL is tried first. If neither library loads, the second UnsatisfiedLinkError
			// escapes and class initialization fails.
			System.loadLibrary("CUHL");
		} catch (UnsatisfiedLinkError ule) {
			// fall back to the emulator library when CUHL cannot be loaded
			System.loadLibrary("ImmEmulatorJ");
		}
	}

	private native void Initialize2(Context argAppContext);

	private native int GetDeviceCount();

	private native int OpenDevice2(int argDeviceIndex);

	private native int OpenCompositeDevice2(int[] arrayOfDeviceIndexes, int argCompositeDeviceCaps);

	private native void CloseDevice2(int argDeviceHandle);

	private native int GetDeviceCapabilityInt32(int argDeviceIndex, int argCapabilityCode);

	private native int PlayIVTEffect(int argDeviceHandle, byte[] ivtData, int ivtDataSize);

	private static ImmVibe instance = null;

	/**
	 * Returns the current instance of ImmVibe, or null if none exists.
	 */
	public static synchronized ImmVibe a() {
		return instance;
	}

	/**
	 * Returns the current instance of ImmVibe, creating it on first use.
	 * 
	 * @param appContext
	 *            context passed to the native initialization
	 */
	public static synchronized ImmVibe a(Context appContext) {
		if (instance == null) {
			instance = new ImmVibe(appContext);
		}
		return instance;
	}

	private ImmVibe(Context appContext) {
		b(appContext);
	}

	/**
	 * Initializes the native engine with the given context.
	 */
	public void b(Context appContext) {
		Initialize2(appContext);
	}

	/**
	 * Returns the number of devices reported by the native engine.
	 */
	@Override
	public int b() {
		return GetDeviceCount();
	}

	/**
	 * Opens the device with the given index and returns its handle.
	 */
	@Override
	public int a(int deviceIndex) {
		return OpenDevice2(deviceIndex);
	}

	/**
	 * Opens the composite device and returns its handle.
	 */
	@Override
	public int b(int compositeDeviceCaps) {
		// No explicit device index array is passed. Only the capability flags are given to the
		// native call.
		return OpenCompositeDevice2(null, compositeDeviceCaps);
	}

	/**
	 * Closes a device; a handle of -1 is ignored.
	 */
	@Override
	public void c(int deviceHandle) {
		// -1 is treated as a handle that was never opened, so the native close is skipped.
		if (deviceHandle != -1) {
			CloseDevice2(deviceHandle);
		}
	}

	/**
	 * Returns the given capability of a device.
	 */
	@Override
	public int a(int deviceIndex, int capability) {
		return GetDeviceCapabilityInt32(deviceIndex, capability);
	}

	/**
	 * Plays IVT effect data on a device.
	 */
	@Override
	public int a(int deviceHandle, byte[] vibration, int vibrationLength) {
		return PlayIVTEffect(deviceHandle, vibration, vibrationLength);
	}
}
