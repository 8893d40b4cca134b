// Stand-in for the sign-in and billing SDK com.flamingo.sdk.access, which no registry serves: only the members JDCENTER uses.
package com.flamingo.sdk.access;

public class GPSDKInitResult {
	public int mInitErrCode;
}
