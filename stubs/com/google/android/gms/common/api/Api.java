// Stand-in for Play services Api: names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	public interface ApiOptions {
		interface NotRequiredOptions extends ApiOptions {
		}

		final class NoOptions implements NotRequiredOptions {
		}
	}
}
