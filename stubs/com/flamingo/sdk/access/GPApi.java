// Stand-in for the sign-in and billing SDK com.flamingo.sdk.access, which no registry serves: only the members JDCENTER uses.
// Each call answers through its observer on the caller's thread, once that thread's looper runs again.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.os.Handler;

import java.util.UUID;

public class GPApi {
	private String mLoginUin = "";
	private String mLoginToken = "";

	public void initSdk(Activity activity, String gameId, String appKey,
			final IGPSDKInitObsv obsv) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				GPSDKInitResult result = new GPSDKInitResult();
				result.mInitErrCode = 0;
				obsv.onInitFinish(result);
			}
		});
	}

	public void setLogOpen(boolean open) {
	}

	public void login(Activity activity, final IGPUserObsv obsv) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mLoginUin = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
				mLoginToken = UUID.randomUUID().toString();
				GPUserResult result = new GPUserResult();
				result.mErrCode = 0;
				obsv.onFinish(result);
			}
		});
	}

	public String getLoginUin() {
		return mLoginUin;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void buy(GPSDKGamePayment payment, final IGPPayObsv obsv) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				GPPayResult result = new GPPayResult();
				result.mErrCode = 1; // unpaid: the stand-in takes no payment
				obsv.onPayFinish(result);
			}
		});
	}
}
