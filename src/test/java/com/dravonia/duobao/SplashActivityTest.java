/*
 * Robolectric tests of the splash screen, run against a local HTTP server that the app reaches
 * through JVM proxy properties. The server returns the settings JSON, which systemset can replace,
 * and a red PNG advert whose requests imageHits counts. Loading happens on background threads, so
 * tests poll with runUntil, which sleeps in real time and advances the main looper's simulated
 * clock. The tests cover launch wiring, the advert from the network or the local cache, the
 * default advert, the first-launch guide and the offline warning.
 */
package com.dravonia.duobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonia.duobao.util.UtilShareP;
import com.dravonia.duobao.util.VolleyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

	private static final String AD_URL = "http://shop.example/ad.png";

	// 本机的商城服务器：广告设置和广告图
	private HttpServer server;
	/**
	 * volatile because server handler threads read it while a test thread may replace it.
	 */
	private volatile String systemset = "{\"logourl\":\"" + AD_URL + "\"}";
	private final AtomicInteger imageHits = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		final byte[] redImage = png(Color.RED);
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/static/jso/systemset.js", ex -> reply(ex, systemset.getBytes("UTF-8")));
		server.createContext("/ad.png", ex -> {
			imageHits.incrementAndGet();
			reply(ex, redImage);
		});
		server.start();
		// 商城的主机名经 HTTP 代理指向本机服务器
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// 启动：桌面启动清单中的 SplashActivity，MyApplication 已初始化网络工具，显示启动页布局
	@Test
	public void launcherStartsSplashOnApplication() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		assertNotNull(VolleyUtil.getInstance());
		// Resolves the MAIN/LAUNCHER activity from the merged manifest, as a home screen would.
		String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
		assertEquals(SplashActivity.class.getName(), launcher);
		assertNotNull(launch().findViewById(R.id.iv_app_advertisting_img));
	}

	// 广告：显示 logourl 的图片；存储卡未挂载时不读本地缓存，挂载后直接显示本地缓存的图片，不再请求
	@Test
	public void advertShowsImageFromServerOrLocalCache() throws Exception {
		// Names the file the same way LocalCacheUtils does, so the blue image sits exactly where
		// the local cache looks.
		String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(AD_URL.getBytes())).toString(16);
		File cached = new File(Environment.getExternalStorageDirectory(), "duobao/cache/" + name);
		cached.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(cached)) {
			out.write(png(Color.BLUE));
		}
		// Unmounted: the cache must be skipped, so the red server image appears and the image
		// endpoint is hit once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertAdvert(launch(), Color.RED);
		assertEquals(1, imageHits.get());
		// Mounted: the blue pixel shows the stored file was used, and the unchanged count shows
		// there was no second download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertAdvert(launch(), Color.BLUE);
		assertEquals(1, imageHits.get());
	}

	// 取不到广告：JSON 中没有 logourl、或服务器连不上，都显示默认广告图，延时后继续
	@Test
	public void advertFallsBackToDefault() throws Exception {
		// Marking the first launch as done skips the guide, so the splash moves on to the main
		// screen by itself.
		new UtilShareP(RuntimeEnvironment.getApplication()).setFirstLogin();
		// Valid JSON with no logourl key.
		systemset = "{}";
		assertDefaultAdvertThenMain(launch());
		// With the server stopped, the connection fails, which is the second fallback path.
		server.stop(0);
		assertDefaultAdvertThenMain(launch());
	}

	// 首次启动：引导页两页两个圆点，离开再回来不重复初始化，红点随滑动移动，进入按钮只在最后一页；点击进入主页面；再次启动不显示引导页
	@Test
	@Config(qualifiers = "xhdpi")
	public void firstLaunchShowsGuideOnce() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		View guide = splash.findViewById(R.id.homepage_guide_layout);
		// The guide becomes visible only after background work, hence the polling.
		runUntil(() -> guide.getVisibility() == View.VISIBLE);
		ViewPager pager = splash.findViewById(R.id.homepage_guide);
		LinearLayout points = splash.findViewById(R.id.ll_point_group);
		// A full stop and restart cycle; the counts below check that coming back does not add
		// pages or dots a second time.
		controller.pause().stop().restart().start().resume();
		AtomicInteger ticks = new AtomicInteger();
		// The ticks counter makes the condition true after 50 rounds at most, so this only waits
		// long enough for a duplicate third dot to show up.
		runUntil(() -> ticks.incrementAndGet() > 50 || points.getChildCount() > 2);
		View redPoint = splash.findViewById(R.id.view_red_point);
		View enter = splash.findViewById(R.id.guide_end_btn);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, points.getChildCount());
		assertEquals(View.INVISIBLE, enter.getVisibility());
		// 滑到一半，红点移动两点距离的一半
		pager.beginFakeDrag();
		// Dragging left by half the width moves halfway toward page 1, so the page offset is 0.5.
		pager.fakeDragBy(-pager.getWidth() / 2f);
		int distance = points.getChildAt(1).getLeft() - points.getChildAt(0).getLeft();
		// 圆点 10dp，间距 10dp：两点距离是两个红点宽
		assertEquals(2 * redPoint.getWidth(), distance);
		// At xhdpi a 10dp dot is 20 px and the gap another 20 px, so the left edges are 40 px
		// apart and the red dot's left margin should be 20.
		assertEquals(distance / 2, ((ViewGroup.MarginLayoutParams) redPoint.getLayoutParams()).leftMargin);
		pager.endFakeDrag();
		// Without a smooth scroll, the selected page changes at once; the enter button is visible
		// only on the last page.
		pager.setCurrentItem(1, false);
		assertEquals(View.VISIBLE, enter.getVisibility());
		pager.setCurrentItem(0, false);
		assertEquals(View.INVISIBLE, enter.getVisibility());
		pager.setCurrentItem(1, false);
		enter.performClick();
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// A new launch in the same test sees the stored flag, so the guide stays gone and, on the
		// default connected network, no toast appears.
		SplashActivity again = launch();
		runUntil(again::isFinishing);
		assertEquals(View.GONE, again.findViewById(R.id.homepage_guide_layout).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());
	}

	// 再次启动，网络未连接或没有网络：先提示网络连接失败，再进入主页面
	@Test
	public void laterLaunchWithoutNetworkWarnsFirst() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new UtilShareP(app).setFirstLogin();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network that exists but is disconnected; the null entry is the case with no
		// network at all.
		NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		for (NetworkInfo info : new NetworkInfo[] { disconnected, null }) {
			// Cleared so that each round checks only its own toast.
			ShadowToast.reset();
			shadowOf(manager).setActiveNetworkInfo(info);
			SplashActivity splash = launch();
			runUntil(splash::isFinishing);
			assertEquals(app.getString(R.string.msg_net_fail), ShadowToast.getTextOfLatestToast());
			assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * Waits for the default drawable as the advert background and confirms the activity has not
	 * finished yet. It then waits out the delay until the next activity is started.
	 */
	private void assertDefaultAdvertThenMain(SplashActivity splash) throws InterruptedException {
		View advert = splash.findViewById(R.id.iv_app_advertisting_img);
		runUntil(() -> advert.getBackground() != null);
		assertEquals(R.drawable.advertising_default, shadowOf(advert.getBackground()).getCreatedFromResId());
		assertFalse(splash.isFinishing());
		runUntil(splash::isFinishing);
		assertNotNull(shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Each call builds a new activity through create, start and resume, so every launch starts
	 * from a clean instance.
	 */
	private SplashActivity launch() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	// 广告图控件显示该颜色的图片
	private void assertAdvert(Activity splash, int color) throws InterruptedException {
		ImageView advert = splash.findViewById(R.id.iv_app_advertisting_img);
		// The test images are one solid colour, so the top-left pixel is enough to tell them
		// apart.
		runUntil(() -> advert.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) advert.getDrawable()).getBitmap().getPixel(0, 0) == color);
	}

	// 后台线程取数据时，主线程按模拟时间推进，直到条件成立
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 20 ms real sleep and 100 ms simulated time: about 4 s real and 20 s
		// simulated before giving up.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checks once more so that a timeout fails the test instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	private static byte[] png(int color) {
		// Under the class's native graphics mode the PNG bytes are real, so decoding them gives
		// back the same colour.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		// Giving the length up front sends a fixed Content-Length, and closing the body stream
		// ends the exchange.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

}
