/*
 * Shows a splash advertisement, then either a two-page first-launch guide or MainActivity.
 * onResume fetches a JSON config through Volley, and the response or error callback posts a
 * message to mHandler one second later. The handler shows the remote or default ad image and posts
 * MSG_NEXT two seconds after that; startActivityOrGuidePic then branches on the isFirst flag read
 * in initVars. The guide is a ViewPager that HomepagePagerAdapter fills from mPages, while
 * GuidePageListener slides a red dot across the gray dots and reveals the enter button on the last
 * page. onStop cancels the request and pending messages, and onResume restarts the sequence unless
 * the guide layout has already been shown.
 */
package com.dravonia.duobao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.dravonia.duobao.info.InfoAdvertisingImag;
import com.dravonia.duobao.util.LocalCacheUtils;
import com.dravonia.duobao.util.UtilLog;
import com.dravonia.duobao.util.UtilNet;
import com.dravonia.duobao.util.UtilPhone;
import com.dravonia.duobao.util.UtilShareP;
import com.dravonia.duobao.util.VolleyUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    // 标签
    private String TAG = "SplashActivity";

    // 是否首次启动
    private boolean isFirst = false;

    // 上下文
    private Context context;

    // 图片加载工具
    private ImageLoader mImageLoader;

    // 展示广告图的布局控件
    private ImageView mImgAdvertising;

    // 网络数据传输消息类型控制
    public final int MSG_ADVERTISING_NET = 20;
    /**
     * These codes are only compared against msg.what in mHandler, so they just need to be
     * distinct.
     */
    public final int MSG_ADVERTISING_error = 21;
    public final int MSG_NEXT = 22;

    // 广告截图实体
    private InfoAdvertisingImag infoImag;

    // 用户SP类工具
    private UtilShareP mUtilShare;

    // 引导页动画
    private Animation animation_out, animation_in;

    // 网络请求标签
    private String splashDownloadTag = "splashDownloadTag";

    // 手机屏幕工具类
    private UtilPhone utilPhone;

    /** 引导页图片资源 */
    private int[] images = new int[] { R.drawable.homepage_guide_01, R.drawable.homepage_guide_02 };

    /** 引导页图片容器 */
    private List<View> mPages = new ArrayList<View>();

    /** 引导页viewpager控件 */
    private ViewPager viewPagerGuide;
    /** 引导页viewpagerlayout */
    private View viewPagerGuideLayout;

    /** 引导页viewpager适配器 */
    private HomepagePagerAdapter mPagerAdapter;

    /**
     * llPointGroup holds one gray dot per guide image, built in initPagerView. viewRedPoint is
     * moved over the dots by changing its leftMargin in GuidePageListener.
     */
    private LinearLayout llPointGroup;
    private View viewRedPoint;

    /** 每两个圆点之间的距离 */
    private int mPointWidth;
    /**
     * The enter-app button is shown only while the last guide page is selected.
     */
    private TextView guide_end_btn;

    private TranslateAnimation animation;

    private Animation.AnimationListener mAnimationListener;

    private ProgressBar mBar;

    /**
     * 初始化应用程序
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initVars must set context and isFirst before onAppStart uses context and before any
        // handler message reads isFirst.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initVars();
        initComponent();
        // 友盟推送，此行与广告无关
        PushAgent.getInstance(context).onAppStart();
    }

    /**
     * 用户恢复操作
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 友盟统计，此方法和广告无关
        MobclickAgent.onResume(this);
        // 加载广告数据，引导页已显示时不再加载
        if (viewPagerGuideLayout == null) {
            // Skipping loadData once the guide layout is set keeps a resume during the guide from
            // fetching the ad again. A repeated fetch would post MSG_NEXT, and while isFirst is
            // still true that would build the guide again, adding a second set of pages and dots.
            loadData();
        }
    }

    // 用于统计，不用看
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        // Cancelling by tag and clearing every queued message means nothing fires while the
        // activity is stopped. Before the guide appears, the guide layout is still null, so the
        // next onResume reloads from the start and a user who left mid-splash sees the full delay
        // again.
        super.onStop();
        // 网络工具，可忽略不看。
        VolleyUtil.getInstance().cancelPendingRequests(splashDownloadTag);
        // 移除未处理的延时消息，onResume 时重新加载
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 初始化参数
     * 
     */
    public void initVars() {
        // isFirst is a copy taken once here, so a later setFirstLogin does not change it for this
        // instance.
        context = this;
        // 图片加载工具
        mImageLoader = VolleyUtil.getInstance().getImageLoader();
        mUtilShare = new UtilShareP(context);
        utilPhone = new UtilPhone(context);
        isFirst = mUtilShare.isFirstLogin();
    }

    /**
     * 初始化组件
     */
    public void initComponent() {
        mImgAdvertising = (ImageView) findViewById(R.id.iv_app_advertisting_img);
    }

    /**
     * 加载广告页面图片数据
     * 
     */
    public void loadData() {

        // 网络请求，用json的方法去请求javascript的信息
        // 拿到logourl字段，得到广告图的具体位置，在下方parseChartsAdvertising方法中解析
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://shop.example/static/jso/systemset.js",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // parseChartsAdvertising always returns a new object, even when parsing
                        // fails, so infoImag is non-null here.
                        infoImag = parseChartsAdvertising(s);
                        UtilLog.log(TAG, "infoimag" + infoImag.toString());
                        Message msg = new Message();
                        msg.what = MSG_ADVERTISING_NET;
                        // Both callbacks wait one second before the handler acts, and the handler
                        // waits another 2000 ms. The splash therefore lasts about three seconds
                        // plus the request time.
                        mHandler.sendMessageDelayed(msg, 1000);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request still moves the splash forward: the handler shows the
                        // default image and then posts MSG_NEXT, so a network error does not stop
                        // the app.
                        Message msg = new Message();
                        msg.what = MSG_ADVERTISING_error;
                        mHandler.sendMessageDelayed(msg, 1000);
                    }
                });
        // 网络工具，可忽略不看。
        VolleyUtil.getInstance().addToRequestQueue(stringRequest, splashDownloadTag);
    }

    // 解析网络数据
    public InfoAdvertisingImag parseChartsAdvertising(String json) {
        InfoAdvertisingImag mInfoAdvertisingImag = new InfoAdvertisingImag();
        try {
            // The body must be a JSON object with a string field logourl. Anything else throws
            // JSONException, which is only printed, and the object is returned without setLogourl
            // being called.
            JSONObject jobject = new JSONObject(json);
            String url = jobject.getString("logourl");
            mInfoAdvertisingImag.setLogourl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mInfoAdvertisingImag;
    }

    /**
     * 图片初始化的主方法，从本地读取图片信息，没有则从网络获取
     * 
     * @param logoUrl
     * @param imageView
     */
    private void initBitmap(String logoUrl, ImageView imageView) {

        Bitmap bitmap = null;
        // The local cache is read only when external storage is mounted. Otherwise, or on a cache
        // miss, ImageLoader fetches the URL and shows advertising_default while loading and on
        // error.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // 从本地获取本地SD卡获取图片
            bitmap = LocalCacheUtils.getBitmapFromLocal(logoUrl);
        }
        if (bitmap == null) {
            // 从网络或图片缓存获取
            mImageLoader.get(logoUrl, ImageLoader.getImageListener(imageView, R.drawable.advertising_default, R.drawable.advertising_default));
        } else {
            imageView.setImageBitmap(bitmap);
        }
        UtilLog.log(TAG, "initBitmapinitBitmap");
    }

    /**
     * 引导页初始化
     */
    public void initGuidePic() {
        // setFirstLogin is called as soon as the guide starts, before the user reaches the end. It
        // uses the same helper whose isFirstLogin supplied isFirst.
        mUtilShare.setFirstLogin();
        llPointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
        viewRedPoint = findViewById(R.id.view_red_point);
        // The background alpha set next is 80 on a 0–255 scale, which makes the button background
        // about 31% opaque.
        guide_end_btn = (TextView) findViewById(R.id.guide_end_btn);
        // 进入应用按钮渐变
        guide_end_btn.getBackground().setAlpha(80);

        viewPagerGuide = (ViewPager) findViewById(R.id.homepage_guide);
        viewPagerGuideLayout = findViewById(R.id.homepage_guide_layout);
        viewPagerGuideLayout.setVisibility(View.VISIBLE);

        // The ad image fades out while the guide layout fades in over it. Both animations are kept
        // in fields so the enter button can cancel them.
        animation_in = AnimationUtils.loadAnimation(context, R.anim.homepage_guide_anim_in);
        animation_out = AnimationUtils.loadAnimation(context, R.anim.homepage_guide_anim_out);
        animation_in.setInterpolator(new LinearInterpolator());
        animation_out.setInterpolator(new LinearInterpolator());
        // 广告图淡出，引导页淡入
        mImgAdvertising.startAnimation(animation_out);
        viewPagerGuideLayout.startAnimation(animation_in);
        initPagerView();
    }

    /**
     * 初始化每个页面要显示的内容
     */
    private void initPagerView() {

        // Each guide image gets its own ImageView, so mPages, the gray dots and the adapter count
        // all equal images.length, which is 2 here.
        for (int i = 0; i < images.length; i++) {// 循环创建多个图片，并添加到mPages中
            ImageView mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);// 宽高填充
            mImageView.setImageResource(images[i]);

            mPages.add(mImageView);// 添加到mPages中
        }

        // 添加灰色圆点
        for (int i = 0; i < images.length; i++) {
            View point = new View(this);
            point.setBackgroundResource(R.drawable.shape_point_gray);

            LinearLayout.LayoutParams parmes = new LinearLayout.LayoutParams(utilPhone.getPxFromDip(10), utilPhone.getPxFromDip(10)); // 宽高
            // Only dots after the first get a left margin. With 10 dp dots and 10 dp gaps, the
            // dots' left edges are 20 dp apart, which is 40 px at a density of 2.
            if (i > 0) {
                parmes.leftMargin = utilPhone.getPxFromDip(10); // 设置左边距
            }
            point.setLayoutParams(parmes);

            llPointGroup.addView(point);// 添加到每个点的布局
        }

        // 监听布局是否结束， 专门获取已经布局完毕后红点移动的距离
        /** 视图树：为了获取视图树中界面。 观察者：当视图树中的状态发生变化， */
        llPointGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // The dot spacing is only known after layout, so it is measured from the first two
            // children's left edges on the first layout pass, and the listener then removes
            // itself. Until then mPointWidth is 0, which keeps the red dot at margin 0.
            @Override
            /** 当视图树中的状态发生改变的，系统会回调 */
            /**执行多次*/
            public void onGlobalLayout() {
                // 移除监听， 防止多次回调
                llPointGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                /** 两个圆点之间的距离 */
                mPointWidth = llPointGroup.getChildAt(1).getLeft() - llPointGroup.getChildAt(0).getLeft();
            }
        });

        // The adapter is attached after mPages is filled, because getCount reads its size.
        mPagerAdapter = new HomepagePagerAdapter();
        viewPagerGuide.setAdapter(mPagerAdapter);
        viewPagerGuide.setOnPageChangeListener(new GuidePageListener());
    }

    /**
     * 设置页面变化的监听适配器
     */
    class GuidePageListener implements ViewPager.OnPageChangeListener {
        // 页面滚动
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 红点移动距离 = 每两点的距离 * 移动比例 + 每两点的距离*当前索引
            /** 红点的左侧边距 */
            /* 红点的移动距离 */
            int len = (int) (mPointWidth * positionOffset) + position * mPointWidth;
            // 获取红点的布局参数
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewRedPoint.getLayoutParams();
            // The margin is the dot spacing times the swipe fraction, plus the spacing times the
            // page index. With mPointWidth at 40 px, position 0 and positionOffset 0.5, len is 20
            // px, halfway to the second dot; resting on page 1, it is 40 px.
            params.leftMargin = len;// 修改左侧边距
            // 重新给小红点设置布局参数
            viewRedPoint.setLayoutParams(params);
        }

        // 页面被选中
        @Override
        public void onPageSelected(int position) {
            // The button shows only while the last page is selected, index images.length - 1 = 1,
            // and hides again when the user swipes back.
            if (position == images.length - 1) {
                guide_end_btn.setVisibility(View.VISIBLE);
            } else {
                guide_end_btn.setVisibility(View.INVISIBLE);
            }

        }

        // 页面状态发生变化
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    // 处理线程控制
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created as a field while the activity is built on the main thread, so
            // its messages run on the UI thread, where the views may be changed.
            switch (msg.what) {
            case MSG_NEXT:
                // 跳转下一个页面
                startActivityOrGuidePic();
                break;
            // On the error path the default image is used, and MSG_NEXT follows after the same
            // 2000 ms as on the success path.
            case MSG_ADVERTISING_error:
                UtilLog.log(TAG, "MSG_ADVERTISING_error");
                mImgAdvertising.setBackgroundResource(R.drawable.advertising_default);
                mHandler.sendEmptyMessageDelayed(MSG_NEXT, 2000);

                break;

            case MSG_ADVERTISING_NET:
                // A null object, a null URL or an empty URL all fall back to the default image;
                // otherwise initBitmap loads the URL. Either way the next step is posted two
                // seconds later without waiting for the image to arrive.
                if (infoImag == null || infoImag.getLogourl() == null || infoImag.getLogourl().equals("")) {
                    // 没有广告图地址，使用默认广告图
                    UtilLog.log(TAG, "setAnimation");
                    mImgAdvertising.setBackgroundResource(R.drawable.advertising_default);
                    mHandler.sendEmptyMessageDelayed(MSG_NEXT, 2000);
                } else {

                    initBitmap(infoImag.getLogourl(), mImgAdvertising);

                    mHandler.sendEmptyMessageDelayed(MSG_NEXT, 2000);

                }

                break;
            }
        }

    };

    /**
     * 根据是否是安装后第一次登录，跳转打开主页面还是引导页
     */
    public void startActivityOrGuidePic() {
        // On first launch the guide replaces the ad inside this activity, and the activity stays
        // open. Otherwise MainActivity is started and the splash is finished, so Back does not
        // return to it.
        if (isFirst) {
            // 跳转引导页
            initGuidePic();
        } else {
            // The no-network toast is only a warning; MainActivity is started anyway.
            if (!UtilNet.isNetAvailable(context)) {
                // 如果当前没有网络链接，提示用户
                Toast.makeText(context, R.string.msg_net_fail, Toast.LENGTH_SHORT).show();
            }
            // 启动主Activity
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            finish();
        }
    }

    /**
     * viewpager适配器
     */
    class HomepagePagerAdapter extends PagerAdapter {

        /** 页面总数 */
        @Override
        public int getCount() {
            // The page count comes straight from mPages, so the pager sees two pages once
            // initPagerView has run.
            return mPages.size();
        }

        /** 判断isViewFromObject是否为同一张图片 */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns each page's view as its key, so comparing identity matches a
            // view to its page.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /** 销毁页面 视图管理器（viewGroup）从指定位置（postion）移除当前view(object 强转view)对象 */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is taken from mPages rather than from the object argument. Both are the
            // same view, because instantiateItem returns mPages.get(position).
            container.removeView(mPages.get(position));
        }

        /** 实例化页面 */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View mView = mPages.get(position);
            // ViewPager creates neighboring pages ahead of time, so the last page can be built
            // while page 0 is still showing. That is why the button is hidden here and only made
            // visible by onPageSelected.
            container.addView(mView);

            // 当前页面是最后一个，就添加进入应用的按钮
            if (mPages.size() - 1 == position) {

                guide_end_btn.setVisibility(View.INVISIBLE);

                guide_end_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A click greys the button, stops both fade animations, opens MainActivity
                        // and finishes the splash.
                        guide_end_btn.setBackgroundColor(0xFF7A7E83);
                        animation_in.cancel();
                        animation_out.cancel();
                        // 进入应用，跳转到进入主页面
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                        finish();
                    }
                });
            }

            return mView;
        }
    }

}
