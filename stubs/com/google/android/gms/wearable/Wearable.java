// Stand-in for Play services Wearable: the entry points of the wearable data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
	public static final Api API = new Api();
	public static final MessageApi MessageApi = new MessageApi();
	public static final NodeApi NodeApi = new NodeApi();
}
