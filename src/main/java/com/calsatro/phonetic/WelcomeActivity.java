/*
 * Runs the app's first screen. It restores the saved user and book ids into the shared user object
 * and SharedUtils, keeps a consent panel up until the user agrees, then sends one of three
 * requests through AsyncHttpPost. Replies come back on adsHandler or appsHandler, which update
 * user state and then either show a paged ad or move on to LoginActivity after a short delay. The
 * ad pager, the page-turning task on handler and the countdown timer share adsList, viewList and
 * now_ad_num, so those lists must be filled before the adapter is set and the task is posted.
 * Tapping an ad sets if_click_ad, which stops the delayed login runnables that test it.
 */
package com.calsatro.phonetic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.user.Ads;
import com.calsatro.phonetic.user.UserInfo;
import com.calsatro.phonetic.user.UserXieyiActivity;
import com.calsatro.phonetic.user.UserYinsiActivity;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.util.Transformfunc;
import com.calsatro.phonetic.view.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;
    /**
     * Page views for the ad pager, one per ad, appended by createPageItems and read by position in
     * MyPagerAdapter.
     */
    private final List<View> viewList = new ArrayList<>();
    /**
     * Index of the ad page on screen; it is seeded from the stored welcome ad index, then advanced
     * by task and wrapped back to 0.
     */
    private int now_ad_num = 0;
    /**
     * Ads shown in the pager; a handler assigns it just before createPageItems, and task reads it,
     * so task must not run before it is set.
     */
    private ArrayList<Ads> adsList;
    /**
     * Set when the user taps an ad; the delayed login runnables in both handlers check it and skip
     * opening LoginActivity.
     */
    private boolean if_click_ad = false;
    @ViewInject(R.id.ad_rl)
    private RelativeLayout ad_rl;

    @ViewInject(R.id.close_tv)
    private TextView close_tv;

    /**
     * App-wide user object, read from MyApplication.m_User when the activity is built; every
     * user-state write in this screen goes to that object.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Options used when binding ad photos; each handler builds them before setting the adapter,
     * the what 15 path with 5 dp rounded corners and the login path without.
     */
    private ImageOptions imageOptions2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llselect.setVisibility(View.VISIBLE);
        //读取 拼音本数据
        // 1.存储UserId,检测是否为新用户，
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("kaouyu",  MODE_PRIVATE);
        // In debug mode the saved UserID and CurBook are zeroed and the user is marked as old, so
        // later code takes the ads request when a saved user with a unionid exists.
        if (MyApplication.is_debuging) {
            //调试下，清空已保存的用户ID和当前课本
            myuser.m_olduser = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("UserID", 0);
            editor.putInt("CurBook", 0);
            editor.apply();

            // Only when a user string is already saved is it overwritten with a fixed sample
            // record, then read back and parsed so its id can fill an empty saved user id.
            String userString = SharedUtils.getUser(this);
            if (!TextUtils.isEmpty(userString)) {
                userString = "{\"book_id\":\"438\",\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"http://avatar.example/mmopen/132\",\"id\":\"100001\",\"nickname\":\"sample_user\t\",\"openid\":\"openid-placeholder\",\"province\":\"\",\"sex\":\"2\",\"unionid\":\"unionid-placeholder\"}";
                SharedUtils.putUser(this, userString);
                userString = SharedUtils.getUser(this);
                if (!userString.equals("") && !userString.equals("{}")) {
                    UserInfo user = JSON.parseObject(userString, UserInfo.class);
                    if (SharedUtils.getUserId(this).equals("")) {
                        SharedUtils.putUserId(this, user.getId());
                    }
                }
            }

            // A saved book keeps its other fields, but its id is forced to "14" in both the stored
            // book id and the stored book JSON.
            String bookString = SharedUtils.getBook(this);
            if (!TextUtils.isEmpty(bookString)) {
                Book book = JSON.parseObject(bookString, Book.class);
                book.setId("14");

                SharedUtils.putBookId(this, "14");
                SharedUtils.putBook(this, JSON.toJSONString(book));
            }

        } else {
            // The saved ints default to 0 when absent, and a UserID of 0 marks a new user.
            myuser.m_ID = preferences.getInt("UserID", 0);
            myuser.m_CurBookid = preferences.getInt("CurBook", 0);
            myuser.changebookid(510);
            // With a saved id above 0, the stored UserInfo and Book JSON are rebuilt so their ids
            // match the preferences; e.g. UserID 57 gives user id "57" in both the UserInfo JSON
            // and the saved user id, while both book ids take m_CurBookid as a string.
            if (myuser.m_ID > 0) {
                String userString = SharedUtils.getUser(this);
                // An empty stored string, or a parse that gives null, falls back to a fresh
                // UserInfo so the setters below always have an object.
                UserInfo user = !TextUtils.isEmpty(userString) ? JSON.parseObject(userString, UserInfo.class) : null;
                if (user == null) {
                    user = new UserInfo();
                }

                user.setId(String.valueOf(myuser.m_ID));
                user.setBook_id(String.valueOf(myuser.m_CurBookid));

                SharedUtils.putUserId(this, String.valueOf(myuser.m_ID));
                SharedUtils.putUser(this, JSON.toJSONString(user));

                String bookString = SharedUtils.getBook(this);
                Book book = TextUtils.isEmpty(bookString) ? null : JSON.parseObject(bookString, Book.class);
                if (book == null) {
                    book = new Book();
                }

                book.setId(String.valueOf(myuser.m_CurBookid));

                SharedUtils.putBookId(this, String.valueOf(myuser.m_CurBookid));
                SharedUtils.putBook(this, JSON.toJSONString(book));

                // A saved id marks the user as not old, so the consent path below sends the login
                // request rather than the ads or data sync request.
                myuser.m_olduser = false;
            } else {
                myuser.m_olduser = true;
            }
        }

        //清空广告缓存
        SharedUtils.putAppAds(this, "");

        // xieyi is the stored consent flag: 0 keeps the consent panel shown with the unchecked
        // radio image and sends no request until ty_bt is tapped.
        xieyi = SharedUtils.getXieyi(this);
        if (xieyi == 0) {
            iv1.setImageResource(R.mipmap.radio);
            xieyi_rl.setVisibility(View.VISIBLE);
        } else {
            // The device id is fetched only when MyApplication does not already hold one.
            if (TextUtils.isEmpty(MyApplication.getInstance().m_DeviceID)) {
                MyApplication.getInstance().m_DeviceID = Transformfunc.getDeviceID(getApplicationContext());
            }

            iv1.setImageResource(R.mipmap.radio2);
            xieyi_rl.setVisibility(View.GONE);

            // old_user is true only for a user marked old whose stored UserInfo has a non-null
            // unionid; in that case the user id is also saved if none is stored yet.
            boolean old_user = false;
            if (myuser.m_olduser) {
                String userString = SharedUtils.getUser(this);
                if (!"".equals(userString) && !userString.equals("{}")) {
                    UserInfo user = JSON.parseObject(userString, UserInfo.class);
                    if (user != null && user.getUnionid() != null) {
                        if (SharedUtils.getUserId(this).equals("")) {
                            SharedUtils.putUserId(this, "" + user.getId());
                        }
                        old_user = true;
                    }
                }
            }
            // Because old_user requires m_olduser, only the debug flag decides between ads and
            // transform_data. Every other case, including any user with a saved id, goes to
            // transform_login and is answered on appsHandler.
            if (old_user) {
                if (MyApplication.is_debuging && myuser.m_olduser) {
                    AsyncHttpPost.getInstance(adsHandler).ads();
                } else {
                    AsyncHttpPost.getInstance(adsHandler).transform_data();
                }
            } else {
                AsyncHttpPost.getInstance(appsHandler).transform_login();
            }
        }
    }

    /**
     * Sets up the immersive status bar, with the toolbar as the title bar and keyboard handling
     * on.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void setListener() {
        close_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad_rl.setVisibility(View.GONE);
                // Closing the ad hides it, stops the countdown and opens login after 2 s.
                if (m_counttimer != null) {
                    m_counttimer.cancel();
                }
                // The delayed launch does not check if_click_ad, so closing the ad always leads to
                // LoginActivity after the wait.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent toHoldsIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(toHoldsIntent);
                        finish();
                    }
                }, 2000);
            }
        });

        // While the checkbox flag is 0 this button only shows a long toast. Otherwise it stores
        // consent, hides the panel and picks the same request as onCreate, but it does not write a
        // missing user id.
        ty_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xieyi==0){
                    ToastMaker.showLongToast("请先阅读《隐私政策》和《许可协议》，并勾选“同意”。");
                    return;
                }
                if (TextUtils.isEmpty(MyApplication.getInstance().m_DeviceID)) {
                    MyApplication.getInstance().m_DeviceID = Transformfunc.getDeviceID(getApplicationContext());
                }
                SharedUtils.putXieyi(WelcomeActivity.this, 1);
                xieyi_rl.setVisibility(View.GONE);


                boolean old_user=false;
                if (myuser.m_olduser) {
                    String userString = SharedUtils.getUser(WelcomeActivity.this);
                    if (!"".equals(userString) && !userString.equals("{}")) {
                        UserInfo user = JSON.parseObject(userString, UserInfo.class);
                        if (user != null && user.getUnionid() != null) {
                            old_user=true;
                        }
                    }
                }

                if (old_user) {
                    if (MyApplication.is_debuging && myuser.m_olduser) {
                        AsyncHttpPost.getInstance(adsHandler).ads();
                    } else {
                        AsyncHttpPost.getInstance(adsHandler).transform_data();
                    }
                } else {
                    AsyncHttpPost.getInstance(appsHandler).transform_login();
                }
            }
        });

        // Opens UserYinsiActivity on top of this screen without finishing it; xieyi4_tv does the
        // same for UserXieyiActivity.
        xieyi3_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UserYinsiActivity.class);
                startActivity(intent);
            }
        });

        xieyi4_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UserXieyiActivity.class);
                startActivity(intent);
            }
        });

        // Declining shows a long toast, finishes this screen and calls AppExit on the application.
        bty_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaker.showLongToast("您将无法继续使用本软件！");
                finish();
                MyApplication.getInstance().AppExit();
            }
        });

        // Toggles consent by tapping the radio image. It reads the stored flag first so the field,
        // the image and the stored value stay in step; e.g. a stored 0 becomes 1 and shows the
        // radio2 image.
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xieyi = SharedUtils.getXieyi(WelcomeActivity.this);
                if (xieyi == 0) {
                    iv1.setImageResource(R.mipmap.radio2);
                    xieyi = 1;
                    SharedUtils.putXieyi(WelcomeActivity.this, 1);
                } else {
                    iv1.setImageResource(R.mipmap.radio);
                    xieyi = 0;
                    SharedUtils.putXieyi(WelcomeActivity.this, 0);
                }
            }
        });
    }

    /**
     * Inflates one pager item per ad and appends it to viewList. The adapter counts pages from
     * viewList but reads ads from the list passed to it at the same position, so the two lists
     * must line up.
     */
    public void createPageItems(List<Ads> listInfos) {

        View view_head;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < listInfos.size(); i++) {
            view_head = layoutInflater.inflate(R.layout.viewpage_item, null);
            viewList.add(view_head);
        }
    }

    /**
     * Handles replies to the requests started with this handler. what 15 carries a list of ads to
     * show, what 98 carries a sync array, and any other code only gets an error toast.
     */
    Handler adsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 15) {
                    boolean connected = false;
                    // The ads are saved as JSON and then read back from SharedUtils, so the filter
                    // below works on what was stored.
                    List<Ads> userAds = (List<Ads>) msg.obj;
                    if (userAds.size() > 0) {
                        SharedUtils.putAppAds(WelcomeActivity.this, JSON.toJSONString(userAds));

                        // Ads are shown only when the stored book status is "1"; otherwise
                        // connected stays false and the screen moves on.
                        if (SharedUtils.getBookStatus(WelcomeActivity.this).equals("1")) {
                            imageOptions2 = new ImageOptions.Builder().setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                                    .setRadius(DensityUtil.dip2px(5)).setImageScaleType(ImageView.ScaleType.FIT_XY)
                                    .setLoadingDrawableId(R.mipmap.ic_launcher)
                                    .setFailureDrawableId(R.mipmap.ic_launcher).build();
                            String userAdsstr = SharedUtils.getAppAds(WelcomeActivity.this);
                            // The stored string must be longer than 10 characters before it is
                            // parsed, and at least one entry must pass the info filter for the
                            // pager to be shown.
                            if (userAdsstr.length() > 10) {
                                userAds = JSON.parseArray(userAdsstr, Ads.class);
                                //只保留 info 为 "a" 的广告
                                adsList = new ArrayList<>();
                                if (userAds != null && userAds.size() > 0) {
                                    for (int i = 0; i < userAds.size(); i++) {
                                        if (userAds.get(i).getInfo() != null && userAds.get(i).getInfo().equals("a")) {
                                            adsList.add(userAds.get(i));
                                        }
                                    }
                                    if (adsList.size()>0){
                                        connected=true;
                                    }


                                }
                            }
                        }
                    }

                    if (connected) {
                        createPageItems(adsList);

                        viewPager.setAdapter(new MyPagerAdapter(viewList, adsList));
                        // The pager stays invisible for 200 ms, then the stored welcome index
                        // picks the starting page. With 3 ads, stored 0 shows page 1 and stores 1,
                        // stored 1 shows page 2, and stored 2 wraps to page 0 and stores 0, so
                        // each launch starts one ad further on.
                        viewPager.setVisibility(View.INVISIBLE);

                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                viewPager.setVisibility(View.VISIBLE);


                                now_ad_num = SharedUtils.getWelcomeAd(WelcomeActivity.this);
                                if (adsList.size() - now_ad_num > 1) {
                                    SharedUtils.putWelcomeAd(WelcomeActivity.this, now_ad_num + 1);
                                    viewPager.setCurrentItem(now_ad_num + 1, false);
                                } else {
                                    SharedUtils.putWelcomeAd(WelcomeActivity.this, 0);
                                    viewPager.setCurrentItem(0, false);
                                }
                            }
                        }, 200);
                        // task starts turning pages at once and keeps going until onDestroy
                        // removes it; this path starts no countdown timer.
                        handler.post(task);
                        ad_rl.setVisibility(View.VISIBLE);
                    } else {
                        //没有广告，未加载
                        ad_rl.setVisibility(View.GONE);
                        // With nothing to show, the login screen opens after 10 ms unless an ad
                        // was tapped.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!if_click_ad) {
                                    Intent toHoldsIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(toHoldsIntent);
                                    finish();
                                }
                            }
                        }, 10);
                    }
                } else if (msg.what == 98) {
                    // A null array only gets an error toast; the sync values sit in the first
                    // element of the reply array.
                    JSONArray ut = (JSONArray) msg.obj;
                    if (ut != null) {
                        JSONArray syncInfo = ut.optJSONArray(0);
                        // Sync array layout: index 0 is the user id, 1 is not used, 2 is the
                        // check flag, 3 is the secret and 4 is the app id. A missing entry falls
                        // back to 0 or "".
                        int gameuserid = syncInfo.optInt(0, 0);
                        int passcheck = syncInfo.optInt(2, 0);
                        String wx_app_secret = syncInfo.optString(3, "");
                        String wx_app_id = syncInfo.optString(4, "");

                        DataSave.wx_app_secret = wx_app_secret;
                        DataSave.wx_app_id = wx_app_id;
                        // Only exactly 1 sets the check status here, while the login reply treats
                        // any positive value as set.
                        myuser.m_checkstatus = passcheck == 1;
                        // A positive id marks the user as not old, saves the id to the "kaouyu"
                        // prefs only when it changed, and rewrites the stored UserInfo and Book as
                        // onCreate does. A zero id only shows an error toast and leaves the screen
                        // in place.
                        if (gameuserid > 0) {
                            myuser.m_olduser = false;
                            if (myuser.m_ID != gameuserid) {
                                myuser.m_ID = gameuserid;
                                SharedPreferences preferences = getSharedPreferences("kaouyu", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("UserID", myuser.m_ID);
                                editor.apply();
                            }

                            String userString = SharedUtils.getUser(WelcomeActivity.this);
                            UserInfo user = !TextUtils.isEmpty(userString) ? JSON.parseObject(userString, UserInfo.class) : null;
                            if (user == null) {
                                user = new UserInfo();
                            }

                            user.setId(String.valueOf(myuser.m_ID));
                            user.setBook_id(String.valueOf(myuser.m_CurBookid));

                            SharedUtils.putUserId(WelcomeActivity.this, String.valueOf(myuser.m_ID));
                            SharedUtils.putUser(WelcomeActivity.this, JSON.toJSONString(user));

                            String bookString = SharedUtils.getBook(WelcomeActivity.this);
                            Book book = TextUtils.isEmpty(bookString) ? null : JSON.parseObject(bookString, Book.class);
                            if (book == null) {
                                book = new Book();
                            }

                            book.setId(String.valueOf(myuser.m_CurBookid));

                            SharedUtils.putBookId(WelcomeActivity.this, String.valueOf(myuser.m_CurBookid));
                            SharedUtils.putBook(WelcomeActivity.this, JSON.toJSONString(book));

                            // Login follows after 2 s unless an ad was tapped.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!if_click_ad) {
                                        goLoginActivity();
                                    }
                                }
                            }, 2000);
                        } else {
                            ToastMaker.showShortToast("同步用户信息错误");
                        }
                    } else {
                        ToastMaker.showShortToast("解析同步信息错误");
                    }
                } else {
                    ToastMaker.showShortToast("获取登录信息失败，请重试！");
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so task runs on that thread; onDestroy
     * removes task from it.
     */
    private final Handler handler = new Handler();
    /**
     * Turns the ad pager. It reposts itself every 300 ms before advancing, so it keeps running
     * until removed; e.g. with 3 ads now_ad_num goes 0, 1, 2, 0, and with one ad it stays 0.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 300);

            if (now_ad_num < adsList.size() - 1) {
                now_ad_num = now_ad_num + 1;
            } else {
                now_ad_num = 0;
            }
            viewPager.setCurrentItem(now_ad_num, false);
        }
    };


    /**
     * Pager adapter over a fixed list of page views and the ads they show; the same View objects
     * are added and removed and are never recreated.
     */
    public class MyPagerAdapter extends PagerAdapter {

        private final List<View> viewList;
        private final List<Ads> datas;

        public MyPagerAdapter(List<View> viewList, List<Ads> datas) {
            this.viewList = viewList;
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        /**
         * Binds the ad photo and a position label into the stored view and adds it to the
         * container; for position 0 of 3 ads the label reads "1/3".
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
            ImageView imgshow;

            imgshow = view.findViewById(R.id.image_view);
            // Old users load the photo from a fixed ad path plus the photo name. Other users go
            // through the app proxy, using photourl with a filename parameter built from the photo
            // name.
            if (myuser.m_olduser) {
                x.image().bind(imgshow, "http://ads.example/upload/ad/" + datas.get(position).getPhoto(), imageOptions2, null);
            } else {
                String proxyUrl = MyApplication.getProxy().getProxyUrl(datas.get(position).photourl+"&filename="+datas.get(position).getPhoto());
                x.image().bind(imgshow, proxyUrl, imageOptions2, null);
            }
            TextView textView = view.findViewById(R.id.text_view);

            textView.setText(String.valueOf(position + 1) + "/" + datas.size());
            container.addView(view);

            // A tap sets if_click_ad first, so the delayed login runnables that test it stop.
            // opentype 0 opens the link in a viewer, 2 opens the market page for the package named
            // in link, and other types do nothing.
            imgshow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ads ads = datas.get(position);
                    if (ads.opentype == 0) {
                        try {
                            if_click_ad = true;
                            Uri uri = Uri.parse(ads.getLink());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (ads.opentype == 2) {
                        // If the market page cannot open, a toast is shown; for type 0, a failure
                        // only prints the stack trace.
                        try {
                            if_click_ad = true;
                            Uri uri = Uri.parse("market://details?id=" + ads.getLink());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            ToastMaker.showShortToast("您的手机没有安装Android应用市场");
                            e.printStackTrace();
                        }
                    }
                }
            });

            return view;
        }

        /**
         * Removes the same view that instantiateItem added; the view stays in viewList so it can
         * be added again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = viewList.get(position);
            container.removeView(v);
        }

        /**
         * instantiateItem returns the page view itself, so an identity check matches a page to its
         * view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }


    // 处理登录请求的返回结果，决定展示广告还是进入登录页
    Handler appsHandler = new Handler(Looper.getMainLooper()) {
        // Handles the transform_login reply. what 97 carries an array: the user id at 0, values
        // for Logintimes, m_apkType, m_apkFilename and m_apkDetail at 1 to 4, the check flag at 5,
        // ad info at 6, and the app secret and id at 8 and 9; index 7 is not read.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean connected = false;

            if (msg != null) {
                if (msg.what == 97) {
                    JSONArray ut = (JSONArray) msg.obj;
                    if (ut != null) {
                        int gameuserid = ut.optInt(0, 0);
                        myuser.Logintimes = ut.optInt(1, 0);
                        myuser.m_apkType = ut.optInt(2, 0);
                        myuser.m_apkFilename = ut.optString(3, "");
                        myuser.m_apkDetail = ut.optString(4, "");
                        int passcheck = ut.optInt(5, 0);
                        myuser.m_checkstatus = passcheck > 0;

                        JSONArray adinfo = ut.optJSONArray(6);
                        String wx_app_secret = ut.optString(8, "");
                        String wx_app_id = ut.optString(9, "");

                        DataSave.wx_app_secret = wx_app_secret;
                        DataSave.wx_app_id = wx_app_id;
                        if (gameuserid > 0) {
                            // A server id that differs from a saved non-zero id counts as an
                            // error: a toast shows and the method returns with no navigation. A
                            // saved id of 0 takes the server id; e.g. saved 0 and server 57 save
                            // UserID 57 and user id "57".
                            if (myuser.m_ID != gameuserid) {
                                if (myuser.m_ID > 0) {
                                    ToastMaker.showShortToast("用户信息出错，请退出后重试。");
                                    return;
                                }
                                myuser.m_ID = gameuserid;
                                SharedPreferences preferences = getSharedPreferences("kaouyu", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("UserID", myuser.m_ID);
                                editor.apply();

                                String userString = SharedUtils.getUser(WelcomeActivity.this);
                                UserInfo user = !TextUtils.isEmpty(userString) ? JSON.parseObject(userString, UserInfo.class) : null;
                                if (user == null) {
                                    user = new UserInfo();
                                }

                                user.setId(String.valueOf(myuser.m_ID));
                                user.setBook_id(String.valueOf(myuser.m_CurBookid));

                                SharedUtils.putUserId(WelcomeActivity.this, String.valueOf(myuser.m_ID));
                                SharedUtils.putUser(WelcomeActivity.this, JSON.toJSONString(user));
                            }
                            // Any positive server id marks the user as not old, so ad photos load
                            // through the proxy.
                            myuser.m_olduser = false;
                        }

                        // From here on the user must have an id, and an ad is considered only
                        // while m_checkstatus is false.
                        if (myuser.m_ID > 0) {
                            if (!myuser.m_checkstatus) {
                                //当前渠道屏蔽广告
                                if (adinfo != null && adinfo.length() > 0) {
                                    SharedUtils.putAppAds(WelcomeActivity.this, adinfo.toString());

                                    // Only the first ad entry is used; its fields photo, link,
                                    // defaultshow, opentype and photourl sit at indexes 0 to 4.
                                    JSONArray ads = adinfo.optJSONArray(0);
                                    String photo = ads.optString(0, "");
                                    String link = ads.optString(1, "");
                                    int defaultshow = ads.optInt(2, 0);
                                    int opentype = ads.optInt(3, 0);
                                    String photourl = ads.optString(4, "");

                                    // For opentype 0, a link containing "wxlink?" gets a source
                                    // parameter naming this package.
                                    if (opentype == 0 && link.contains("wxlink?")) {
                                        link += "&source=com.calsatro.phonetic";
                                    }

                                    // The ad is built only when defaultshow is 1, opentype is 0 or
                                    // 2 and the book status is "1"; the stored ad JSON was already
                                    // written above either way.
                                    if (defaultshow == 1 && (opentype == 0 || opentype == 2)) {
                                        if (SharedUtils.getBookStatus(WelcomeActivity.this).equals("1")) {
                                            adsList = new ArrayList<>();
                                            Ads temAd = new Ads();

                                            temAd.setPhoto(photo);
                                            temAd.photourl = photourl;
                                            temAd.opentype = opentype;
                                            temAd.setLink(link);

                                            adsList.add(temAd);

                                            imageOptions2 = new ImageOptions.Builder().setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                                                    .setImageScaleType(ImageView.ScaleType.FIT_XY)
                                                    .setLoadingDrawableId(R.mipmap.ic_launcher)
                                                    .setFailureDrawableId(R.mipmap.ic_launcher).build();
                                            connected = true;
                                        }
                                    }
                                }
                            }
                            if (connected) {
                                createPageItems(adsList);

                                viewPager.setAdapter(new MyPagerAdapter(viewList, adsList));
                                viewPager.setVisibility(View.INVISIBLE);

                                viewPager.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        viewPager.setVisibility(View.VISIBLE);


                                        now_ad_num = SharedUtils.getWelcomeAd(WelcomeActivity.this);
                                        if (adsList.size() - now_ad_num > 1) {
                                            SharedUtils.putWelcomeAd(WelcomeActivity.this, now_ad_num + 1);
                                            viewPager.setCurrentItem(now_ad_num + 1, false);
                                        } else {
                                            SharedUtils.putWelcomeAd(WelcomeActivity.this, 0);
                                            viewPager.setCurrentItem(0, false);
                                        }
                                    }
                                }, 200);
                                handler.post(task);
                                ad_rl.setVisibility(View.VISIBLE);

                                // Unlike the what 15 path, a 10 s countdown runs here; it ticks
                                // each second and leads to login when it ends.
                                m_counttimer = new AdvTimeCount(10000, 1000);
                                m_counttimer.start();
                            }

                            // Without an ad, the login screen opens after 1.5 s unless an ad was
                            // tapped.
                            if (!connected) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (!if_click_ad) {
                                            goLoginActivity();
                                        }
                                    }
                                }, 1500);
                            }

                        } else {
                            ToastMaker.showShortToast("用户信息出错");
                        }
                    } else {
                        ToastMaker.showShortToast("解析登录信息错误");
                    }
                } else {
                    // Any reply code other than 97 gets a toast showing that code, and no
                    // navigation follows.
                    ToastMaker.showShortToast("请求服务错误：" + msg.what);
                }
            }
        }

    };


    @ViewInject(R.id.ty_bt)
    private Button ty_bt;
    @ViewInject(R.id.bty_bt)
    private Button bty_bt;
    /**
     * Mirror of the stored consent flag: 0 means not agreed and 1 means agreed; onCreate, ty_bt
     * and iv1 read or set it.
     */
    private int xieyi;


    @ViewInject(R.id.xieyi_rl)
    private RelativeLayout xieyi_rl;

    @ViewInject(R.id.iv1)
    private ImageView iv1;
    @ViewInject(R.id.xieyi3_tv)
    private TextView xieyi3_tv;
    @ViewInject(R.id.xieyi4_tv)
    private TextView xieyi4_tv;
    @ViewInject(R.id.llselect)
    private LinearLayout llselect;

    /**
     * Countdown for the shown ad. onTick writes the whole seconds left into the close label, e.g.
     * 7400 ms shows 7, and onFinish hides the ad and opens login after 1 s without checking
     * if_click_ad.
     */
    class AdvTimeCount extends CountDownTimer {
        private AdvTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ad_rl.setVisibility(View.GONE);
            if (m_counttimer != null) {
                m_counttimer.cancel();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    goLoginActivity();
                }
            }, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            close_tv.setText(" 关闭推荐 " + millisUntilFinished / 1000);
        }
    }

    /**
     * Set only in the login reply path; the close button and onDestroy cancel it when it is
     * present.
     */
    private AdvTimeCount m_counttimer;

    /**
     * Calling finish after starting LoginActivity removes this screen from the back stack.
     */
    private void goLoginActivity() {
        Intent toLoginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(toLoginIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from starting login after this screen is gone, and the
        // ad pager stops turning.
        if (m_counttimer != null) {
            m_counttimer.cancel();
        }
        handler.removeCallbacks(task);
    }

}
