/*
 * Chains activities by building each one from the intent the previous one started, until one
 * starts nothing. Screens are numbered across both launches and saved only when a frame differs
 * from the one before it for the same activity. Each activity gets at most ten simulated seconds.
 */
package com.dravonia.duobao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动应用：像桌面一样打开 MAIN/LAUNCHER 页面，按应用自己的延时运行主线程，
 * 依次打开应用启动的每个页面，打印当前页面并把画面存为 target/ 下的 PNG。
 * 运行：mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int screen = 0;
		// 启动两次：首次启动显示引导页，再次启动进入主页面
		for (int launch = 1; launch <= 2; launch++) {
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// getNextStartedActivity gives null when the last activity started nothing, which ends
			// the chain.
			while (intent != null) {
				// asSubclass throws at once if the launched component is not an Activity.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				Bitmap last = null;
				// 网络请求在后台线程，主线程按秒推进，直到页面结束或过了十秒；画面变了就存一张
				for (int second = 0; second < 10 && !activity.isFinishing(); second++) {
					// The real sleep gives background network threads time to post their results
					// before simulated time moves on.
					Thread.sleep(300);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
					Bitmap now = draw(activity);
					// sameAs compares pixels, so unchanged frames are skipped; the shared counter
					// keeps file names distinct across launches.
					if (last == null || !now.sameAs(last)) {
						screen++;
						try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
							now.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						System.out.println("launch " + launch + ", screen " + screen + ": " + cls.getSimpleName());
					}
					last = now;
				}
				// Takes the intent this activity started, which becomes the next page to build.
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	private static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size, so the image covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

}
