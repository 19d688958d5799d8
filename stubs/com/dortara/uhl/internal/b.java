// Stand-in for the UHL haptics interface that ImmVibe implements (device count, open, close, capability, play).
package com.dortara.uhl.internal;

public interface b {
	int b();

	int a(int deviceIndex);

	int b(int compositeDeviceCaps);

	void c(int deviceHandle);

	int a(int deviceIndex, int capability);

	int a(int deviceHandle, byte[] ivt, int ivtLength);
}
