/*
 * Connects a game to the GPApi SDK and a backend server. It starts the SDK, logs in through the
 * SDK and then has the server check the login token, and asks the server to accept an order before
 * handing payment to the SDK. Each operation keeps one listener field; a second call while it is
 * set gets -1 with "操作正在进行中", and each on*Result method calls the listener once and then clears
 * it. HTTP POSTs run on a new thread in addRequest, which reports back through Handler messages.
 * JDInit must run first because it stores mActivity, which login, the MAC lookup and payment all
 * use.
 */
package com.sdk.jdcenter;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JDCENTER {
	// HTTP请求
	public final static int START_HTTP_REQUEST = 1;
	public final static int FINISH_HTTP_REQUEST = 2;
	public final static int ERROR_HTTP_REQUEST = 3;

	private final static String JS_CALLBACK_KEY = "callback_key";

	private static final String KEY_LOGIN = "key_login";
	private static final String KEY_PAY = "key_pay";
	private static final String KEY_LOGOUT = "key_logout";

	private static final int CODE_LOGIN_RESULT = 0;
	private static final int CODE_PAY_RESULT = 1;
	private static final int CODE_LOGOUT_SUCCESS = 2;

	/**
	 * Shared instance; the SDK callbacks and Handlers call Instance(), so results land on the same
	 * listener fields that JDLogin and JDPayment set.
	 */
	private static JDCENTER mInstance;
	private static Hashtable<String, String> loginfo = new Hashtable<String, String>();
	/**
	 * Filled with the SDK login uin as soon as the SDK login succeeds, even before the server
	 * check; JDPayment sends it as "uid", and it stays "" if no login has happened.
	 */
	private static String sdkuid = "";

	/**
	 * One client is used for every request, and mCookieStore is put back onto it before each POST,
	 * so cookies from a successful login response are sent with the payment request.
	 */
	private DefaultHttpClient mHttpClient = new DefaultHttpClient();
	private CookieStore mCookieStore;
	private Activity mActivity;

	public interface JDConfigListener {
		public void onConfigResult(int ret, Object msg);
	}

	private JDConfigListener mConfigListener;

	public interface JDLoginListener {
		public void onLoginResult(int ret, Object msg);
	}

	private JDLoginListener mLoginListener;

	public interface JDLogoutListener {
		public void onLogoutResult(int ret, Object msg);
	}

	private JDLogoutListener mLogoutListener;

	public interface JDPaymentListener {
		public void onPaymentResult(int ret, Object msg);
	}

	private JDPaymentListener mPaymentListener;

	/**
	 * The base address comes from the jdcenter.server system property if it is set, otherwise from
	 * the built-in default; the page path is appended to it.
	 */
	private String JD_LOGIN_CENTER = System.getProperty("jdcenter.server", "http://sdk-center.example") + "/checklogin.html";
	private String JD_PAYMENT_CENTER = System.getProperty("jdcenter.server", "http://sdk-center.example") + "/payment.html";

	public static JDCENTER Instance() {
		if (mInstance == null) {
			mInstance = new JDCENTER();
		}
		return mInstance;
	}

	/**
	 * 进行回调通知
	 */

	public void onConfigResult(int ret, Object msg) {
		// One-shot delivery: clearing the field after the call is what lets JDInit be accepted
		// again.
		if (mConfigListener != null) {
			mConfigListener.onConfigResult(ret, msg);
		}
		mConfigListener = null;
	}

	public void onLoginResult(int ret, Object msg) {
		if (mLoginListener != null) {
			mLoginListener.onLoginResult(ret, msg);
		}
		mLoginListener = null;
	}

	public void onLogoutResult(int ret, Object msg) {
		if (mLogoutListener != null) {
			mLogoutListener.onLogoutResult(ret, msg);
		}
		mLogoutListener = null;
	}

	public void onPaymentResult(int ret, Object msg) {
		if (mPaymentListener != null) {
			mPaymentListener.onPaymentResult(ret, msg);
		}
		mPaymentListener = null;
	}

	private static Message createMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		return msg;
	}

	private static Message createMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}

	/**
	 * The synchronized modifier only covers starting the thread; the request itself runs
	 * unsynchronized on the new thread. If req is null or empty, only START_HTTP_REQUEST is sent
	 * and no FINISH or ERROR follows, so the caller's listener is never cleared.
	 */
	public synchronized void addRequest(final Handler handler,
			final String url, final HashMap<String, String> req) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					handler.sendMessage(createMessage(START_HTTP_REQUEST));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					if (req != null && !req.isEmpty()) {
						for (Map.Entry<String, String> entry : req.entrySet()) {
							params.add(new BasicNameValuePair(entry.getKey(),
									entry.getValue()));
						}
						final UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
								params, "UTF-8");
						HttpPost httpPost = new HttpPost(url);
						httpPost.setEntity(entityRequest);
						if (mCookieStore != null) {
							mHttpClient.setCookieStore(mCookieStore);
						}
						HttpResponse response = mHttpClient.execute(httpPost);
						// Only status 200 counts as success. The body is wrapped as a ByteBuffer,
						// and the handlers decode its array() with the default charset.
						if (response.getStatusLine().getStatusCode() == 200) {
							// The cookie store is captured only after a 200 response, so a failed
							// response leaves the earlier cookies in place.
							mCookieStore = mHttpClient.getCookieStore();
							handler.sendMessage(createMessage(
									FINISH_HTTP_REQUEST, ByteBuffer.wrap(EntityUtils
											.toByteArray(response.getEntity()))));
						} else {
							handler.sendMessage(createMessage(ERROR_HTTP_REQUEST));
						}
					}
				} catch (Exception e) {
					handler.sendMessage(createMessage(ERROR_HTTP_REQUEST));
				}
			}
		};
		thread.start();
	}

	// 获取手机MAC地址
	private String getLocalMacAddress() {
		String mac = null;
		// Uses mActivity, so it depends on JDInit having run. It returns "" rather than null when
		// Wi-Fi reports no address.
		WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info.getMacAddress() != null) {
			mac = info.getMacAddress();
		}
		return mac == null ? "" : mac.trim();
	}

	// 初始化
	public void JDInit(final Activity activity,
			Hashtable<String, String> info, final JDConfigListener listener) {
		// Only this method assigns mActivity. A second call made while the first is still pending
		// is refused and leaves mActivity unchanged.
		if (mConfigListener == null) {
			mConfigListener = listener;
			mActivity = activity;
			GPApiFactory.getGPApi().initSdk(mActivity, "YOUR_GAME_ID", "YOUR_APP_KEY",
					new IGPSDKInitObsv() {
						@Override
						public void onInitFinish(GPSDKInitResult initResult) {
							// Code 0 maps to ret 0, and codes 1 to 3 map to -1. Any other code
							// sends nothing, so mConfigListener stays set and later JDInit calls
							// are refused.
							switch (initResult.mInitErrCode) {
							case 0:
								Instance().onConfigResult(0, "初始化成功");
								break;
							case 1:
								Instance().onConfigResult(-1, "初始化失败");
								break;
							case 2:
								Instance().onConfigResult(-1, "初始化失败");
								break;
							case 3:
								Instance().onConfigResult(-1, "初始化失败");
								break;
							}
						}
					});
			GPApiFactory.getGPApi().setLogOpen(false);
		} else {
			listener.onConfigResult(-1, "操作正在进行中");
		}

	}

	// 登陆后台，登陆时调用
	public void JDLogin(final Activity activity,
			final Hashtable<String, String> info, final JDLoginListener listener) {
		// The SDK login runs first. The busy check on mLoginListener happens only inside its
		// callback, after the SDK returns a result.
		GPApiFactory.getGPApi().login(mActivity, new IGPUserObsv() {
			@Override
			public void onFinish(GPUserResult result) {
				switch (result.mErrCode) {
				case CODE_LOGIN_RESULT: {
					if (mLoginListener == null) {
						mLoginListener = listener;
						// info is copied so that the added keys never change the caller's
						// Hashtable.
						final HashMap<String, String> req = new HashMap<String, String>(
								info);
						sdkuid = GPApiFactory.getGPApi().getLoginUin();
						req.put("loginUin", GPApiFactory.getGPApi().getLoginUin());
						req.put("loginToken",
								GPApiFactory.getGPApi().getLoginToken());
						req.put("mac_address", getLocalMacAddress());
						Instance().addRequest(new Handler() {
							@Override
							public void dispatchMessage(Message msg) {
								switch (msg.what) {
								case JDCENTER.FINISH_HTTP_REQUEST:
									try {
										JSONObject response = new JSONObject(new String(
												((ByteBuffer) msg.obj).array()));
										// The server's "error" field is read as a string and then
										// parsed. A missing or non-numeric value throws, which is
										// reported as "服务器返回异常". On 0, the "data" string goes to
										// the listener.
										int errcode = Integer.valueOf(response.getString("error"));
										if (errcode == 0) {
											Instance().onLoginResult(
													errcode, response.getString("data"));
										} else {
											Instance().onLoginResult(-1,
													"登陆失败");
										}
									} catch (Exception e) {
										Instance().onLoginResult(-1,
												"服务器返回异常");
									}
									break;
								case JDCENTER.ERROR_HTTP_REQUEST:
									Instance().onLoginResult(-1,
											"HTTP请求异常");
									break;
								}
							}
						}, JD_LOGIN_CENTER, req);
					} else {
						listener.onLoginResult(-1, "操作正在进行中");
					}
				}
					break;
				// Any nonzero SDK code fails straight to the listener passed in, without touching
				// mLoginListener.
				default: {
					listener.onLoginResult(-1, "登陆失败");
				}
					break;
				}
			}
		});

	}

	// 充值载货，充值提交时调用
	public void JDPayment(Activity activity,
			final Hashtable<String, String> info, JDPaymentListener listener) {
		// The request map is built before the busy check, so getLocalMacAddress runs even for a
		// call that is then refused.
		HashMap<String, String> req = new HashMap<String, String>(info);
		req.put("uid", sdkuid);
		req.put("mac_address", getLocalMacAddress());
		if (mPaymentListener == null) {
			mPaymentListener = listener;
			Instance().addRequest(new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					switch (msg.what) {
					case JDCENTER.FINISH_HTTP_REQUEST:
						try {
							JSONObject response = new JSONObject(new String(
									((ByteBuffer) msg.obj).array()));
							int errcode = Integer.valueOf(response
									.getString("error"));
							// Once the server accepts the order, the SDK purchase uses info's
							// prodname, amount, orderid, prodid and serverid, with the count fixed
							// at 1. A non-numeric amount throws and is caught below as "服务器返回异常".
							if (errcode == 0) {
								GPSDKGamePayment payParam = new GPSDKGamePayment();
								payParam.mItemName = info.get("prodname");
								payParam.mPaymentDes = info.get("prodname");
								payParam.mItemPrice = Integer.valueOf(info
										.get("amount"));
								payParam.mItemCount = 1;
								payParam.mCurrentActivity = mActivity;
								payParam.mSerialNumber = info.get("orderid");
								payParam.mItemId = info.get("prodid");
								payParam.mReserved = info.get("serverid");
								GPApiFactory.getGPApi().buy(payParam,
										new IGPPayObsv() {
											@Override
											public void onPayFinish(
													GPPayResult payResult) {
												// A null payResult sends nothing, so
												// mPaymentListener stays set and later payments are
												// refused.
												if (payResult != null) {
													switch (payResult.mErrCode) {
													// Only code 0 is success; 4 and every other code
													// give the same -1 "支付失败".
													case 0:
														Instance()
																.onPaymentResult(
																		0,
																		"支付成功");
														break;
													case 4:
														Instance()
																.onPaymentResult(
																		-1,
																		"支付失败");
														break;
													default:
														Instance()
																.onPaymentResult(
																		-1,
																		"支付失败");
														break;
													}
												}
											}
										});
							} else {
								Instance().onPaymentResult(-1, "支付失败");
							}
						} catch (Exception e) {
							Instance().onPaymentResult(-1, "服务器返回异常");
						}
						break;
					case JDCENTER.ERROR_HTTP_REQUEST:
						Instance().onPaymentResult(-1, "HTTP请求异常");
						break;
					}
				}
			}, JD_PAYMENT_CENTER, req);
		} else {
			listener.onPaymentResult(-1, "操作正在进行中");
		}
	}

	// 账号登出，登出之前
	public void JDLogout(Hashtable<String, String> info,
			JDLogoutListener listener) {
		// Logout finishes at once with no SDK or server call; the listener is called and then
		// cleared before this method returns.
		if (mLogoutListener == null) {
			mLogoutListener = listener;
			Instance().onLogoutResult(0, "登出成功");
		} else {
			listener.onLogoutResult(-1, "操作正在进行中");
		}
	}
}
