/*
 * Tests JDCENTER's init, login, payment and logout under Robolectric, against a local SdkCenter
 * HTTP server and GPApi stubs that answer through their observers. The server is started once, and
 * its port goes into the jdcenter.server system property before any test runs. Each test may swap
 * the GPApi held by GPApiFactory to force a paid or refused answer, and the swap is undone after
 * the test. Every listener answer lands in a Result, which pumps the main looper until it arrives.
 * Payments are made only after init and then login have finished.
 */
package com.sdk.jdcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.flamingo.sdk.access.GPApi;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import sdkcenter.SdkCenter;

@RunWith(RobolectricTestRunner.class)
public class JDCENTERTest {
	// what a listener got, for any of the four jobs
	static class Result implements JDCENTER.JDConfigListener, JDCENTER.JDLoginListener,
			JDCENTER.JDPaymentListener, JDCENTER.JDLogoutListener {
		Integer ret;
		Object msg;

		public void onConfigResult(int ret, Object msg) { set(ret, msg); }
		public void onLoginResult(int ret, Object msg) { set(ret, msg); }
		public void onPaymentResult(int ret, Object msg) { set(ret, msg); }
		public void onLogoutResult(int ret, Object msg) { set(ret, msg); }

		private void set(int ret, Object msg) {
			this.ret = ret;
			this.msg = msg;
		}

		// runs the main looper until the answer comes, as the game's looper would
		Result await() throws InterruptedException {
			// Runs at most 1000 rounds of 10 ms, about 10 s; if nothing answers, ret is still null
			// and is() fails.
			for (int i = 0; i < 1000 && ret == null; i++) {
				// Each round runs what is queued on the main looper, such as the callbacks the
				// GPApi stub posts.
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			return this;
		}

		void is(int ret, Object msg) {
			// Boxing the expected value compares two objects, so a missing answer (null) fails the
			// assertion instead of throwing on unboxing.
			assertEquals(Integer.valueOf(ret), this.ret);
			assertEquals(msg, this.msg);
		}
	}

	// the billing SDK answering paid: test code alone
	static class PaidApi extends GPApi {
		@Override
		public void buy(GPSDKGamePayment payment, IGPPayObsv obsv) {
			GPPayResult result = new GPPayResult();
			result.mErrCode = 0;
			// Answers on the caller's thread at once, without posting to the looper as the default
			// stub does.
			obsv.onPayFinish(result);
		}
	}

	// the SDK refusing a login with code 1
	static class RefusedLoginApi extends GPApi {
		@Override
		public void login(Activity activity, IGPUserObsv obsv) {
			GPUserResult result = new GPUserResult();
			result.mErrCode = 1;
			// Answers at once and never sets a login uin.
			obsv.onFinish(result);
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final JDCENTER center = JDCENTER.Instance();

	@BeforeClass
	public static void startCenter() throws Exception {
		// Port 0 lets the server take a free port, and the property gets the port actually bound.
		System.setProperty("jdcenter.server", "http://127.0.0.1:" + SdkCenter.start(0).getAddress().getPort());
	}

	@After
	public void restorePlainApi() throws Exception {
		// A fresh GPApi has an empty uin and token, so each test that pays logs in again.
		setApi(new GPApi());
	}

	private static void setApi(GPApi api) throws Exception {
		// Relies on the stub keeping its api in the private static field sApi.
		Field field = GPApiFactory.class.getDeclaredField("sApi");
		field.setAccessible(true);
		field.set(null, api);
	}

	/**
	 * Init must finish before login starts; returns the login answer after it arrives.
	 */
	private Result login() throws InterruptedException {
		Result init = new Result();
		center.JDInit(activity, new Hashtable<String, String>(), init);
		init.await();
		Result login = new Result();
		center.JDLogin(activity, new Hashtable<String, String>(), login);
		return login.await();
	}

	/**
	 * The center accepts an order only if orderid is non-empty, so order("") is refused.
	 */
	private static Hashtable<String, String> order(String orderid) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("orderid", orderid);
		info.put("prodid", "gem60");
		info.put("prodname", "60 gems");
		info.put("amount", "6");
		info.put("serverid", "s1");
		return info;
	}

	@Test
	public void init() throws Exception {
		Result result = new Result();
		center.JDInit(activity, new Hashtable<String, String>(), result);
		result.await().is(0, "初始化成功");
	}

	@Test
	public void loginIsCheckedByTheCenter() throws Exception {
		Result result = login();
		assertNotEquals("", GPApiFactory.getGPApi().getLoginUin());
		// On success the message is the login uin itself.
		result.is(0, GPApiFactory.getGPApi().getLoginUin());

		setApi(new RefusedLoginApi());
		Result refused = new Result();
		center.JDLogin(activity, new Hashtable<String, String>(), refused);
		refused.await().is(-1, "登陆失败");
	}

	@Test
	public void paymentTakenByTheCenterGoesToBuy() throws Exception {
		login();
		Result unpaid = new Result();
		center.JDPayment(activity, order("o-1"), unpaid);
		// The center takes the order, but the default stub's buy answers code 1, so the payment
		// fails.
		unpaid.await().is(-1, "支付失败");

		// The swapped api's login uin is empty, yet the payment is expected to pass the center's
		// uid check.
		setApi(new PaidApi());
		Result paid = new Result();
		center.JDPayment(activity, order("o-2"), paid);
		paid.await().is(0, "支付成功");
	}

	@Test
	public void orderRefusedByTheCenterIsNotBought() throws Exception {
		login();
		setApi(new PaidApi());
		Result result = new Result();
		// The center refuses the empty orderid, so buy is not reached even though PaidApi would
		// answer paid.
		center.JDPayment(activity, order(""), result);
		result.await().is(-1, "支付失败");
	}

	@Test
	public void logout() {
		Result result = new Result();
		center.JDLogout(new Hashtable<String, String>(), result);
		// Logout answers without the looper, so there is no await.
		result.is(0, "登出成功");
	}

	@Test
	public void secondCallWhilePendingIsRefused() throws Exception {
		login();
		Result first = new Result(), second = new Result();
		center.JDInit(activity, new Hashtable<String, String>(), first);
		center.JDInit(activity, new Hashtable<String, String>(), second);
		// The second call is refused at once while the first is pending, and the first still
		// finishes normally.
		second.is(-1, "操作正在进行中");
		first.await().is(0, "初始化成功");

		first = new Result();
		second = new Result();
		center.JDPayment(activity, order("o-3"), first);
		center.JDPayment(activity, order("o-4"), second);
		second.is(-1, "操作正在进行中");
		first.await().is(-1, "支付失败");
	}
}
