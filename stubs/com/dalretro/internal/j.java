// Stand-in for the dalretro redeem callback: a() sign in first, b(error) unlocking failed, a(feature, message) redeemed, a(error) other error.
package com.dalretro.internal;

import com.dalretro.core.Feature;

public interface j {
	void a();

	void b(String error);

	void a(Feature feature, String message);

	void a(String error);
}
