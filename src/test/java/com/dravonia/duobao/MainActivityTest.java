/*
 * Robolectric tests of the main screen, which loads the shop's mobile site in a tbs web view. Each
 * test builds a fresh activity, reaches the wrapped system WebView and the client the activity
 * installed on it, and then calls that client's callbacks by hand. The checks cover the progress
 * bar, loaded URLs, started intents, toasts and finishing.
 */
package com.dravonia.duobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String HOME = "http://m.shop.example/";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	// 没有 X5 内核时 tbs 包着的系统 WebView，及 tbs 转给应用 WebViewClient 的客户端
	private WebView web;
	private WebViewClient client;
	private View progressBar;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// getView exposes the system WebView inside the tbs wrapper, so its shadow can report
		// loaded URLs, goBack calls and the installed client.
		web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview_main)).getView();
		client = shadowOf(web).getWebViewClient();
		progressBar = activity.findViewById(R.id.progress_bar);
	}

	// 主页面：打开商城手机站；点链接时显示加载图标，页面完成后隐藏；onPause、onResume 正常运行
	@Test
	public void mainScreenLoadsShopWithProgress() {
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Finishing a page hides the bar. A normal link is then left to the web view (false) while
		// the bar shows again.
		client.onPageFinished(web, HOME);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertFalse(client.shouldOverrideUrlLoading(web, HOME + "goods/1"));
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		client.onPageFinished(web, HOME + "goods/1");
		assertEquals(View.GONE, progressBar.getVisibility());
		// The last loaded URL is still home, so the activity did not load the link itself;
		// following it is left to the web view.
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		// Only checks that pause and resume run without throwing.
		controller.pause().resume();
	}

	// 个人中心按钮
	@Test
	public void meButtonOpensPersonalCentre() {
		activity.findViewById(R.id.iv_me).performClick();
		assertEquals(HOME + "?/mobile/home/", shadowOf(web).getLastLoadedUrl());
	}

	// 返回按钮和返回键：能后退时让 web view 后退；不能时按钮不动，返回键退出应用
	@Test
	public void backButtonAndKeyGoBackInWebView() {
		View back = activity.findViewById(R.id.iv_back);
		back.performClick();
		// With no history to go back to, a click makes no goBack call.
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(true);
		back.performClick();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Two calls: one from the button and one from the key, which onKeyDown reports as handled
		// by returning true.
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		// Both down and up are sent because the platform's default back handling acts on the up
		// event of a tracked press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	// 微信支付交给系统打开，没有能打开的应用时提示；其他地址留在 web view；收银台页面完成后执行跳到微信支付的脚本
	@Test
	public void weixinPayGoesToSystem() {
		String pay = "weixin://wap/pay?prepayid=1";
		assertTrue(client.shouldOverrideUrlLoading(web, pay));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(pay, intent.getDataString());
		// With checkActivities on, startActivity throws when no activity can open the intent, so
		// the second pay URL takes the no-app branch.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, pay));
		// That branch still returns true, hides the bar, shows the payment-failure toast and
		// leaves the web view on home.
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(activity.getString(R.string.msg_pay_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		// An https cashier page is not overridden and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://pay.heepay.com/MSite/Cashier/Index.aspx"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Finishing the QR-code pay page makes the activity run a javascript: URL that reads the
		// weixinpay element.
		client.onPageFinished(web, "https://pay.heepay.com/MSite/Cashier/WeixinQRCodePay.aspx?id=1");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:var payhref=document.getElementById('weixinpay')"));
	}

	// 加载出错显示错误页
	@Test
	public void loadErrorShowsErrorPage() {
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", HOME);
		// A load error replaces the page with the bundled asset error page and hides the bar.
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, progressBar.getVisibility());
	}

}
