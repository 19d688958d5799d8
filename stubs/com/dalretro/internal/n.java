// Stand-in for the dalretro provider sign-in listener: a() signed in, b(error) error, a(message) failed.
package com.dalretro.internal;

public interface n {
	void a();

	void b(String error);

	void a(String message);
}
