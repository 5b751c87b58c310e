/*
 * Hosts the shop's mobile site in one full-screen WebView, with a back button and a
 * personal-center button above it. onCreate starts the push agent, wires both buttons, configures
 * the WebView and loads the home page. The WebViewClient then shows the progress bar for each
 * navigation and hides it when the page finishes or fails. It also hands payment-scheme links to
 * the system, follows the payment link on one cashier page automatically, and replaces failed
 * loads with a bundled error page. The back key, onResume, onPause and onClick all work on the
 * webview_main field, which onCreate sets before any of them can run.
 */
package com.dravonia.duobao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dravonia.duobao.util.UtilLog;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MainActivity extends Activity implements View.OnClickListener {

	// app上下文赋值
	private Context context;
	// 标签
	private String TAG = "MainActivity";
	// 主webview
	private WebView webview_main;
	// 右上角个人中心按钮
	private ImageView iv_me;

	// 右上角返回按钮
	private ImageView iv_back;

	// 加载等待状态图标
	private ProgressBar progress_bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		// 友盟推送
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.enable();
		PushAgent.getInstance(context).onAppStart();

		// 右上角图标初始化
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		iv_me = (ImageView) findViewById(R.id.iv_me);
		iv_me.setOnClickListener(this);

		// 加载等待状态图标
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

		// 主Activity webview总控制
		webview_main = (WebView) findViewById(R.id.webview_main);
		// JavaScript is needed by the site itself and by the javascript: URL injected in
		// onPageFinished. LOAD_NO_CACHE makes every load go to the network.
		webview_main.getSettings().setJavaScriptEnabled(true);
		webview_main.getSettings().setUseWideViewPort(true);
		webview_main.getSettings().setSupportZoom(true);
		webview_main.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview_main.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		webview_main.setWebViewClient(new WebViewClient() {

			// 点击后再webview中打开
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each intercepted navigation shows the progress bar. Returning false lets the
				// WebView load the URL itself, and onPageFinished or onReceivedError hides the bar
				// again.
				UtilLog.log(TAG, "shouldOverrideUrlLoading");
				progress_bar.setVisibility(View.VISIBLE);
				UtilLog.log(TAG, "url地址：" + url);
				// 如果是调用微信支付，交给系统打开，打不开时提示用户
				if (url.contains("weixin://wap/pay")) {
					progress_bar.setVisibility(View.GONE);
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, R.string.msg_pay_fail, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;

			}

			// 网页开始加载
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				UtilLog.log(TAG, "onPageStarted");
				super.onPageStarted(view, url, favicon);
			}

			// 网页加载完成
			@Override
			public void onPageFinished(WebView view, String url) {
				UtilLog.log(TAG, "onPageFinished");
				super.onPageFinished(view, url);
				progress_bar.setVisibility(View.GONE);
				// 在页面打开就直接跳转到微信支付功能
				if (url.contains("pay.heepay.com/MSite/Cashier/WeixinQRCodePay.aspx")) {
						view.loadUrl("javascript:var payhref=document.getElementById('weixinpay'); if(payhref!=null){window.location.href = payhref.href;}");
				}
			}

			// 错误打开错误页面
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				UtilLog.log(TAG, "onReceivedError");
				// The bar is hidden before the bundled error page replaces the failed one, so a
				// failed load does not leave the spinner showing.
				progress_bar.setVisibility(View.GONE);
				UtilLog.log(TAG, "errorCode:" + errorCode + "description" + description + "failingUrl" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				view.loadUrl("file:///android_asset/error.html");
			}
		});

		webview_main.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				return super.onJsAlert(view, url, message, result);

			}
		});

		webview_main.loadUrl("http://m.shop.example/");

	}

	// 返回键控制webview后退，不能后退时按系统默认处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first. Only when there is no earlier page does it
		// fall through to the default Activity handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN
				&& webview_main.canGoBack()) {
			webview_main.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 友盟统计
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// resumeTimers here is paired with pauseTimers in onPause, following the activity's own
		// resume and pause.
		webview_main.resumeTimers();
	}

	// 友盟统计
	@Override
	protected void onPause() {
		super.onPause(); // 统计时长
		MobclickAgent.onPause(this);
		webview_main.pauseTimers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮点击，调用webview后退
		case R.id.iv_back:
			// Unlike the back key, this button does nothing when there is no history, so it never
			// leaves the activity.
			if (webview_main.canGoBack()) {
				webview_main.goBack();
			}
			break;
		// 个人中心按钮点击，切换个人中心url
		case R.id.iv_me:
			// The personal-center page loads in the same WebView, so it joins the history that
			// both the back button and the back key walk.
			webview_main.loadUrl("http://m.shop.example/?/mobile/home/");
			break;
		default:
			break;
		}
	}

}
