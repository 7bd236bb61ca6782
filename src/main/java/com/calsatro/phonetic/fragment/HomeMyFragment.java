/*
 * Builds the user-center screen from the saved user record. initData parses that JSON and fills
 * the avatar and name, builds the menu list, and fills the recommendation list. Both the menu and
 * the recommendation list depend on the myuser flags m_olduser and m_checkstatus. The
 * recommendation list comes either from an async server call answered through appShareHandler or
 * from a locally generated QR image file that ListViewAdapter2 reads back by path. setListener
 * wires the logout and account-removal buttons to confirmation dialogs that end by calling
 * AppExit.
 */
package com.calsatro.phonetic.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.QRCodeEncoder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.adpter.SimpleBaseAdapter;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.user.AppShare;
import com.calsatro.phonetic.user.UserCenterItem;
import com.calsatro.phonetic.user.UserInfo;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.util.Transformfunc;
import com.calsatro.phonetic.view.BaseDialog;
import com.calsatro.phonetic.view.ListViewForScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_user_center)
public class HomeMyFragment extends BaseFragment {


    @ViewInject(R.id.logo_iv)
    private ImageView logo_iv;
    @ViewInject(R.id.name_tv)
    private TextView name_tv;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;
    @ViewInject(R.id.listview2)
    ListViewForScrollView listview2;
    @ViewInject(R.id.logout_bt)
    private Button logout_bt;
    @ViewInject(R.id.useroff_bt)
    private Button useroff_bt;
    @ViewInject(R.id.version_tv)
    private TextView version_tv;


    /**
     * Image options without corner rounding, used by ListViewAdapter2 for server photos; it is
     * only assigned in initData, so the recommendation adapter depends on initData having run
     * first.
     */
    private ImageOptions imageOptions2;
    @Override
    protected void initData() {
        super.initData();
        // Rounds the avatar's corners with a 40 dp radius converted to pixels, and falls back to
        // the launcher icon if loading fails; used only for the avatar below.
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(40))
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        imageOptions2 = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();


        // The version text is built from hard-coded strings rather than read from the package, so
        // a release must update it together with innerversion and appversion in the update request
        // below.
        version_tv.setText(String.format(Locale.getDefault(),"版本：%s  V%s","com.calsatro.phonetic","1.3.5"));

        String user_default = SharedUtils.getUser(MyApplication.getInstance());
        // Everything that follows runs only when a saved user string is non-empty; otherwise
        // neither list gets an adapter and both stay blank.
        if (!user_default.equals("")) {
            UserInfo userInfo = JSON.parseObject(user_default,UserInfo.class);
               // Old users get their remote avatar and nickname; other users get a bundled
               // drawable and a name built from their ids, e.g. id 12 and book_id 3 give "A12-B3".
               if(myuser.m_olduser){
                   x.image().bind(logo_iv, userInfo.getHeadimgurl(), imageOptions, null);
                   name_tv.setText(userInfo.getNickname());
               }else{
                   logo_iv.setImageResource(R.drawable.ic_app_boy);
                   String uname = "A" + userInfo.getId() + "-B" + userInfo.getBook_id();
                   name_tv.setText(uname);
               }
            ArrayList<UserCenterItem> listdatas = new ArrayList<>();
            // When m_checkstatus is false, activation, orders and re-login are added first, so
            // they appear above the always-present entries in this order.
            if(!myuser.m_checkstatus){
                UserCenterItem item8 = new UserCenterItem();
                item8.setTitle("APP激活");
                item8.setTitle2("");
                item8.setClassname("com.calsatro.phonetic.alipay.PayDemoActivity");
                listdatas.add(item8);

                UserCenterItem item1 = new UserCenterItem();
                item1.setTitle("我的订单");
                item1.setTitle2("");
                item1.setClassname("com.calsatro.phonetic.user.UserOrderActivity");
                listdatas.add(item1);

                UserCenterItem item7 = new UserCenterItem();
                item7.setTitle("重新登录");
                item7.setTitle2("");
                item7.setClassname("com.calsatro.phonetic.user.ReloginActivity");
                listdatas.add(item7);
            }

            // These four entries are added for every user, whatever the flags; each opens an
            // activity named by its class string.
            UserCenterItem item0 = new UserCenterItem();
            item0.setTitle("用户服务协议");
            item0.setTitle2("");
            item0.setClassname("com.calsatro.phonetic.user.UserXieyiActivity");
            listdatas.add(item0);

            UserCenterItem item5 = new UserCenterItem();
            item5.setTitle("用户隐私政策");
            item5.setTitle2("");
            item5.setClassname("com.calsatro.phonetic.user.UserYinsiActivity");
            listdatas.add(item5);

            UserCenterItem item2 = new UserCenterItem();
            item2.setTitle("联系我们");
            item2.setTitle2("");
            item2.setClassname("com.calsatro.phonetic.user.ContactUsActivity");
            listdatas.add(item2);


            UserCenterItem item3 = new UserCenterItem();
            item3.setTitle("清除缓存");
            item3.setTitle2("");
            item3.setClassname("com.calsatro.phonetic.set.ClearActivity");
            listdatas.add(item3);

            //Update(App2)
            if(!myuser.m_checkstatus){
                UserCenterItem item5x = new UserCenterItem();
                item5x.setTitle("下载更新");
                item5x.setTitle2("");
                String api4xState=Transformfunc.getNumSmallLetter(6);
                Map<String, String> map=new HashMap<>();
                // innerversion and appversion are hard-coded separately from the version text
                // shown at the top, so all three must change together.
                map.put("innerversion","10300500");
                map.put("appid", "com.calsatro.phonetic");
                map.put("userid",String.valueOf(myuser.m_ID));
                map.put("appversion",String.valueOf(103005));
                map.put("api","3");//固定
                // Unix time in seconds, obtained by dividing the millisecond clock by 1000 and
                // truncating to int.
                map.put("time",String.valueOf((int)(System.currentTimeMillis()/1000)));//秒级时间戳
                map.put("funcid",String.valueOf(99));//函数编号 99
                map.put("nonce",api4xState);
                String s="";
                try {
                    // Whatever Signal returns is appended directly to the download URL; if it
                    // throws, s stays empty and the link is the bare URL.
                    s=Transformfunc.Signal(map,1);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                item5x.setLink("https://app.vendor.example/v3/Ufiles/downloadmax"+ s);
                listdatas.add(item5x);
            }

            // The recommend entry has neither a class name nor a link, so a click falls through to
            // the WeChat share branch, which matches it by its title.
            if(!myuser.m_checkstatus){
                UserCenterItem item6x = new UserCenterItem();
                item6x.setTitle("推荐给朋友");
                item6x.setTitle2("");
                listdatas.add(item6x);
            }

            ListViewAdapter adapter = new ListViewAdapter(getActivity(), listdatas);
            listview.setAdapter(adapter);



            // Old users fetch the recommendation list from the server and get it back through
            // appShareHandler. Other users get one local entry only when m_checkstatus is false,
            // so with m_checkstatus true listview2 gets no adapter.
            if(myuser.m_olduser){
                AsyncHttpPost.getInstance(appShareHandler).app_share();
            }else{
                if(!myuser.m_checkstatus){
                    ArrayList<AppShare> appShares = new ArrayList<>();
                    AppShare appShare = new AppShare();
                    appShare.setInfo(getString(R.string.app_name)+ "App");
                    appShare.setPhoto("");
                    try{
                        String qcodeurl ="https://app.vendor.example/Ufiles/wxlink?appid=com.calsatro.phonetic&source=com.calsatro.phonetic";
                        // The QR image is written once to the app files dir and reused on later
                        // runs; ListViewAdapter2 reads the same path, so both file names must
                        // change together. An existing non-empty file is kept as is, so a new qcodeurl
                        // only shows after the old file is gone; an empty one is written again.
                        String filename = MyApplication.getInstance().getFilesDir() + "/img_appqcode.jpg";
                        File file = new File(filename);
                        // length() is 0 both for a missing file and for an empty one, so this one
                        // test covers both cases.
                        if(file.length() == 0){
                            // createNewFile is only tried when the file is absent; if it returns
                            // false, nothing is written and the adapter later finds no image.
                            if(file.exists() || file.createNewFile()){
                                // Encodes qcodeurl as a size-300 black QR bitmap, with the
                                // launcher icon decoded from resources passed as the logo
                                // argument.
                                Bitmap mBitmap = QRCodeEncoder.syncEncodeQRCode(qcodeurl,300,
                                        Color.BLACK,
                                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                                FileOutputStream foutput = new FileOutputStream(file);
                                // Written as JPEG at quality 100; ListViewAdapter2 decodes this
                                // same file path on every getView call.
                                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutput);
                                foutput.flush();
                                foutput.close();
                            }
                        }
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The entry is added even when writing the QR failed. decodeFile then returns
                    // null and the row shows no image.
                    appShares.add(appShare);

                    ListViewAdapter2 adapter2 = new ListViewAdapter2(getActivity(), appShares);
                    listview2.setAdapter(adapter2);
                }

            }
        }

    }

    /**
     * Bound to the main looper, so the list update in handleMessage runs on the UI thread even
     * though the request is made asynchronously.
     */
    Handler appShareHandler=new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 38: app share list result
            if (msg != null && msg.what == 38) {
                // msg.obj is cast unchecked, so the sender must post an ArrayList of AppShare
                // under this what code.
                ArrayList<AppShare> responseInfo=(ArrayList<AppShare>)msg.obj;
                // A null or empty result is ignored, leaving listview2 as it was; a non-empty one
                // is cached as JSON in shared preferences before it is shown.
                if(responseInfo!=null && responseInfo.size()>0){
                    SharedUtils.putAppShares(MyApplication.getInstance(), JSON.toJSONString(responseInfo));
                    /*
                     * 主页 APP 推荐列表
                     */
                    ListViewAdapter2 adapter2 = new ListViewAdapter2(getActivity(), responseInfo);
                    listview2.setAdapter(adapter2);
                }
            }

        }
    };

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Logout only asks for confirmation and then calls AppExit; unlike account removal below,
        // it leaves stored data in place.
        logout_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = BaseDialog.getDialog(getActivity(), "退出App", "确定要退出吗",null, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        MyApplication.getInstance().AppExit();

                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                dialog.show();
            }
        });

        useroff_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming clears all shared preferences first, then exits one second later;
                // cancelling only dismisses the dialog.
                Dialog dialog = BaseDialog.getDialog(getActivity(), "注销账号", "将删除用户所有信息及学习激活记录等，并退出应用，确定要注销账号吗",null, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        SharedUtils.clearAll(MyApplication.getInstance());
                        // The no-argument Handler binds to the looper of the calling thread, which
                        // here is the main thread because dialog clicks run there.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.getInstance().AppExit();
                            }
                        };
                        handler.postDelayed(runnable, 1000);

                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    /*
     * APP推荐列表
     */
    private class ListViewAdapter2 extends SimpleBaseAdapter<AppShare> {
        /**
         * Rows show the share info text and an image; the second text view of the holder is never
         * set by this adapter.
         */
        public ListViewAdapter2(Context mContext, ArrayList<AppShare> datas) {
            super(mContext, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextViewTag textViewTag;
            // ① 参数Tag过程
            if (convertView == null) {
                // View-holder pattern: views are looked up once when a row is inflated and are
                // reused through the tag when Android recycles convertView.
                convertView = layoutInflater.inflate(R.layout.userceter_list_item2, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_iv);

                textViewTag = new TextViewTag(textView, textView2, imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            // ② 给Item布局中的Widget赋值的过程
            final AppShare bean = datas.get(position);
            textViewTag.textView.setText(bean.getInfo());

            // The image source follows m_olduser: old users load the server photo URL through
            // xUtils, while others decode the local QR file written in initData.
            if(myuser.m_olduser){
                x.image().bind(textViewTag.imageView, bean.getPhoto(), imageOptions2, null);
            }else{
                String filename3 = MyApplication.getInstance().getFilesDir()+"/img_appqcode.jpg";
                // The file is decoded again on each bind with no caching; a missing or unreadable
                // file yields null, and the image view is left empty.
                Bitmap bmp = BitmapFactory.decodeFile(filename3);
                textViewTag.imageView.setImageBitmap(bmp);
            }

            return convertView;
        }
    }


    /**
     * Holder shared by both adapters, so both item layouts must contain tv, tv2 and icon_iv for
     * the lookups to find them.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public ImageView imageView;
        public TextViewTag(TextView textView,TextView textView2,ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }
    }


    /**
     * Menu adapter whose rows pick an icon by title and, on click, open an activity, open a link,
     * or share to WeChat.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<UserCenterItem> {
        public ListViewAdapter(Context mContext, ArrayList<UserCenterItem> datas) {
            super(mContext, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextViewTag textViewTag;
            // ① 参数Tag过程
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.userceter_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_iv);

                textViewTag = new TextViewTag(textView, textView2, imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            // ② 给Item布局中的Widget赋值的过程
            final UserCenterItem bean = datas.get(position);
            textViewTag.textView.setText(bean.getTitle());
            textViewTag.textView2.setText(bean.getTitle2());

            // Icons are chosen by exact title string, so renaming a title in initData without
            // changing it here drops that row to the generic user_app icon.
            if (bean.getTitle().equals("APP激活")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_active);
            }else if (bean.getTitle().equals("重新登录")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_us);
            } else if (bean.getTitle().equals("我的订单")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_order);
            }  else if (bean.getTitle().equals("联系我们")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_lx);
            } else if (bean.getTitle().equals("用户服务协议")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_xy);
            } else if (bean.getTitle().equals("用户隐私政策")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_ys);
            } else if (bean.getTitle().equals("清除缓存")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_clear);
            }else if (bean.getTitle().equals("下载更新")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_download);
            }else if (bean.getTitle().equals("推荐给朋友")) {
                textViewTag.imageView.setImageResource(R.mipmap.user_recommend);
            }else {
                textViewTag.imageView.setImageResource(R.mipmap.user_app);
            }

            // The listener is set again on every bind and captures the bean for this position, so
            // a recycled row always acts for the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Dispatch order matters: a class name wins over a link, and the title
                        // check runs only when both are empty, as for the recommend entry.
                        if (bean.getClassname() != null && !bean.getClassname().equals("")) {
                            // A class name that does not resolve throws ClassNotFoundException,
                            // which is caught below and only printed, so the click does nothing
                            // visible.
                            Class obj = Class.forName(bean.getClassname());
                            startActivity(new Intent(getActivity(),obj));
                        } else  if (bean.getLink() != null && !bean.getLink().equals("")) {
                            //下载
                            //设置intent的Action属性
                            Uri uri = Uri.parse(bean.getLink());
                            // ACTION_VIEW with an https URI hands the download link to whichever
                            // app handles web links, usually a browser.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }else  if (bean.getTitle().equals("推荐给朋友")) {
                            // A new WeChat API object is created and registered with
                            // DataSave.wx_app_id on every click before the share request is built.
                            IWXAPI wxapi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), DataSave.wx_app_id, true);
                            wxapi.registerApp(DataSave.wx_app_id);

                            WXWebpageObject object = new WXWebpageObject();
                            object.webpageUrl ="https://mp.weixin.qq.com/s/sLTFCFpYhA3baeVhf_JqFQ";

                            WXMediaMessage webmsg=new WXMediaMessage(object);
                            webmsg.title="推荐下载 ";
                            webmsg.description = "推荐下载"+ getString(R.string.app_name)+"App";
                            Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            // The launcher icon is scaled to 96 by 96 before conversion;
                            // bmpToByteArray recycles this scaled copy once its bytes are taken.
                            Bitmap  decodedBmp = Bitmap.createScaledBitmap(bmp3, 96, 96, true);
                            byte[] imgdata3=bmpToByteArray(decodedBmp,true);
                            webmsg.thumbData =imgdata3;

                            // A state string is stored on myuser before the request is sent, so it
                            // is in place whenever the share request is made.
                            myuser.m_WXstate="Share" + Transformfunc.getNumSmallLetter(8);

                            SendMessageToWX.Req reg=new SendMessageToWX.Req();
                            // The transaction id is "webpage" followed by the current millisecond
                            // clock value, which keeps successive requests distinct.
                            reg.transaction=buildTransaction("webpage");
                            // WXSceneSession sends the link to a WeChat chat rather than to the
                            // moments timeline.
                            reg.scene = SendMessageToWX.Req.WXSceneSession;
                            reg.message = webmsg;
                            wxapi.sendReq(reg);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        /*加载图片wx*/
        private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on it. Compression must
            // finish before the bitmap is recycled, which is why recycling comes after.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bmp.recycle();
            }
            byte[] result = output.toByteArray();
            try {
                // Closing a ByteArrayOutputStream has no effect on its contents, so result is
                // already complete when this runs.
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private String buildTransaction(final String type) {
            // A null type yields only the millisecond value; any other type is used as a prefix to
            // it.
            return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
        }
    }
}
