// Stand-in for the dalretro sign-in outcome: a() signed in, b() skipped, a(message) failed, b(error) error.
package com.dalretro.internal;

public interface m {
	void a();

	void b();

	void a(String message);

	void b(String error);
}
