// Stand-in for the dalretro sync callback: a() the sync failed, a(map) the synced features by id.
package com.dalretro.internal;

import com.dalretro.core.Feature;

import java.util.Map;

public interface b {
	void a();

	void a(Map<String, Feature> features);
}
