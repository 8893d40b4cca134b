// Stand-in for the sign-in and billing SDK com.flamingo.sdk.access, which no registry serves: only the members JDCENTER uses.
package com.flamingo.sdk.access;

public class GPApiFactory {
	private static GPApi sApi = new GPApi();

	public static GPApi getGPApi() {
		return sApi;
	}
}
