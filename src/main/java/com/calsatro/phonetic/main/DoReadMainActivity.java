/*
 * Shows the "跟我读" screen for the word held in DataSave.nowword: an optional paused video plus a
 * list whose first row is the word itself, followed by its example sentences. onCreate builds the
 * video player and the list, and setListener makes both the back area and the continue button
 * close the screen. Tapping a row calls playAudio, which reuses one MediaPlayer for the whole
 * screen and keeps playingView so it can reset the previous row's icon. The user's m_olduser flag
 * picks the data format and URL scheme in every path: a fixed server path for old users, and a
 * proxy URL for new users.
 */
package com.calsatro.phonetic.main;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.gyf.barlibrary.ImmersionBar;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.adpter.SimpleBaseAdapter;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.view.ListViewForScrollView;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 跟我读界面
 */
@ContentView(R.layout.activity_do_read_main)        //跟我读界面
public class DoReadMainActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)//返回按钮
            LinearLayout left_ll;
    @ViewInject(R.id.title_tv)//标题
    private TextView title_tv;
    @ViewInject(R.id.listview)// 选项列表
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)//继续按钮
    private Button continue_bt;
    @ViewInject(R.id.video_ll)//视频
    private LinearLayout video_ll;
    @ViewInject(R.id.scrollView)//滑动视图
    private ScrollView scrollView;
    @ViewInject(R.id.video_view)
    private VideoView videoView;  //视频播放

    /**
     * Created only when the word has a video, and the video listeners below dereference it only in
     * that case.
     */
    private MediaController controller;    //视频播放的控制条
    /**
     * Read once when the activity is built; its m_olduser flag is checked again on every bind and
     * every tap.
     */
    private final NewUserInfo myuser = MyApplication.m_User;    //用户信息
    /**
     * One player is shared by all rows. playAudio creates it on first use and reuses it
     * afterwards, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The icon of the row last passed to playAudio. It is assigned at the end of every call, so it
     * is already set whenever the reuse branch of playAudio runs.
     */
    private ImageView playingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("跟我读");
        // DataSave.nowword must be filled before this screen opens; when it is null the screen
        // shows a toast and closes without building anything.
        Word nowword = DataSave.nowword;    //获取单词信息
        if (nowword != null) {
            //设置视频播放控件
            if (nowword.getVideo_brush() != null && nowword.getVideo_brush().length() > 0) {       //视频链接不为空
                controller = new MediaController(this);//实例化控制条
                controller.setAnchorView(videoView);//绑定到videoview
                videoView.setMediaController(controller);//绑定到videoview
                // Old users play the file name appended to a fixed server path. New users join
                // videobrushurl and the file name with "&filename=" and pass the result through
                // the application's proxy, and the URL it returns is the one played.
                if (myuser.m_olduser) {//旧用户
                    String temp = nowword.getVideo_brush();
                    String url = "http://media.phonetic.example/upload/word/mp4/" + temp;
                    videoView.setVideoPath(url);//视频播放
                } else {
                    String mp4url = nowword.videobrushurl;
                    String mp4file = nowword.getVideo_brush();
                    String url = MyApplication.getProxy().getProxyUrl(mp4url + "&filename=" + mp4file);//获取新结构url对应的的视频（通过代理）
                    videoView.setVideoPath(url);//播放代理视频
                }
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {//视频准备好后回调onPrepared
                    @Override
                    public void onPrepared(MediaPlayer mp) {//视频准备完成，停在开头并显示控制条
                        // Starting and then pausing at once leaves the video at its start, waiting
                        // for the user. Showing the controller and scrolling to the top keep the
                        // player in view.
                        videoView.start();//播放视频
                        videoView.requestFocus();//请求焦点
                        videoView.pause();//暂停视频
                        controller.show();//显示控制条
                        scrollView.scrollTo(0, 0);//滚动条到第0点
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//当视频播放完的时候的接口
                    @Override
                    public void onCompletion(MediaPlayer mp) {//把控制模块显示，方便重播
                        // The controller is shown again at the end so the user can replay from it.
                        controller.show();
                    }
                });
            } else {//视频链接为空的情况下隐藏播放界面
                video_ll.setVisibility(View.GONE);
            }
            //例句列表：单词本身放在第一项
            List<Word.ExamplesBean> data = new ArrayList<>();
            // The word row is added only when examples exist. A word without examples therefore
            // gives an empty list, not a single word row. The word row takes its text, audio name
            // and audio URL from the word's own fields.
            if (nowword.getExamples() != null && nowword.getExamples().size() > 0) {//例子列表
                Word.ExamplesBean obj = new Word.ExamplesBean();
                obj.setEn(nowword.getEn());//设置单词、音频文件和url
                obj.setAudio(nowword.getAudio_0());
                obj.audiourl = nowword.audio0url;
                data.add(obj);
                data.addAll(nowword.getExamples());
            }
            // The adapter is set even when data is empty, so the list simply shows no rows.
            ListViewAdapter adapter = new ListViewAdapter(this, data);
            listview.setAdapter(adapter);
        } else {//数据初始化失败
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {//设置返回功能
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        continue_bt.setOnClickListener(new View.OnClickListener() {//点击按钮使得该界面消失
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //自定义的列表布局ListView
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExamplesBean> {

        /**
         * datas and layoutInflater, used in getView, are supplied by SimpleBaseAdapter from the
         * arguments given here.
         */
        public ListViewAdapter(Context context, List<Word.ExamplesBean> data) {
            super(context, data);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextViewTag holder;
            View view1 = view;
            // Child views are looked up only when a row is first inflated and are then cached in
            // the tag. A recycled row reuses its holder, so every field must be set again below.
            if (null == view1) {
                view1 = layoutInflater.inflate(R.layout.do_read_list_item, viewGroup, false); //加载layout
                //子项
                TextView textView1 = (TextView) view1.findViewById(R.id.tv1);//子项的英语
                TextView textView2 = (TextView) view1.findViewById(R.id.tv2);//子项的汉语
                TextView textView3 = (TextView) view1.findViewById(R.id.tv3);//子项的其他汉语
                ImageView imageView = (ImageView) view1.findViewById(R.id.play_iv);//播放图标
                LinearLayout ll = (LinearLayout) view1.findViewById(R.id.ll);//线性布局
                holder = new TextViewTag(textView1, textView2, textView3, imageView, ll);
                view1.setTag(holder);
            } else {
                holder = (TextViewTag) view1.getTag();//已经被缓存，直接取数据
            }
            Word.ExamplesBean wordObj = datas.get(i);
            // A row without Chinese text, such as the word row when its zh is null or empty, shows
            // only the English in red. Rows with Chinese follow the old or new user format.
            if (wordObj.getZh() != null && wordObj.getZh().length() > 0) {
                if (myuser.m_olduser) {//旧用户的数据格式
                    holder.textView2.setVisibility(View.VISIBLE);
                    holder.textView3.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);

                    String en = wordObj.getEn();//英语例句，@和$之间的部分高亮
                    int indexEn1 = en.indexOf("@");
                    int indexEn2 = en.indexOf("$")-1;
                    en = en.replaceAll("@","");
                    en = en.replaceAll("\\$","");
                    holder.textView1.setText(en);
                    SpannableString enSpan = new SpannableString(holder.textView1.getText().toString());
                    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                    enSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), indexEn1, indexEn2, 33);
                    holder.textView1.setText(enSpan);

                    // Meanings are separated by "^". The first piece goes into textView2 and the
                    // second into textView3; any later pieces are not shown. With one piece,
                    // textView3 is hidden.
                    String[] zhs = wordObj.getZh().split("\\^");//汉语释义，以^分隔
                    if (zhs.length == 1) {
                        // "#" in the old format stands for a space. It is replaced before the
                        // markers are found, which does not change the string's length, so the
                        // indexes stay valid.
                        String ziji = zhs[0].replaceAll("#", " ");//当前例句的汉语
                        int indexZh1 = ziji.indexOf("@");
                        int indexZh2 = ziji.indexOf("$")-1;
                        ziji = ziji.replaceAll("@","");
                        ziji = ziji.replaceAll("\\$","");
                        holder.textView2.setText(ziji);
                        SpannableString zhSpan1 = new SpannableString(holder.textView2.getText().toString());
                        zhSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), indexZh1, indexZh2, 33);
                        holder.textView2.setText(zhSpan1);
                        holder.textView3.setVisibility(View.GONE);
                    } else {
                        String ziji = zhs[0].replaceAll("#", " ");//当前例句的汉语
                        int indexZh1 = ziji.indexOf("@");
                        int indexZh2 = ziji.indexOf("$")-1;
                        ziji = ziji.replaceAll("@","");
                        ziji = ziji.replaceAll("\\$","");
                        holder.textView2.setText(ziji);
                        SpannableString zhSpan1 = new SpannableString(holder.textView2.getText().toString());
                        zhSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), indexZh1, indexZh2, 33);
                        holder.textView2.setText(zhSpan1);

                        String qita = zhs[1].replaceAll("#", " ");//其他汉语
                        int indexZh3 = qita.indexOf("@");
                        int indexZh4 = qita.indexOf("$")-1;
                        qita = qita.replaceAll("@","");
                        qita = qita.replaceAll("\\$","");
                        holder.textView3.setText(qita);
                        SpannableString zhSpan2 = new SpannableString(holder.textView3.getText().toString());
                        zhSpan2.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), indexZh3, indexZh4, 33);
                        holder.textView3.setText(zhSpan2);
                    }
                } else {//新用户的数据格式
                    // New-format text carries its own HTML markup, so it is rendered with
                    // Html.fromHtml instead of the marker scan, and the English line is drawn in
                    // red.
                    holder.textView1.setText(Html.fromHtml(wordObj.getEn()));
                    holder.textView1.setTextColor(Color.RED);
                    holder.textView2.setVisibility(View.VISIBLE);
                    holder.textView2.setText(Html.fromHtml(wordObj.getZh()));
                    holder.textView3.setVisibility(View.GONE);
                }
            } else {
                holder.textView1.setText(wordObj.getEn());
                holder.textView1.setTextColor(Color.RED);
                holder.textView2.setVisibility(View.GONE);
                holder.textView3.setVisibility(View.GONE);
            }
            final TextViewTag viewTag = holder;
            // The listener is replaced on every bind so that a recycled row plays the item it now
            // shows. The holder is copied into a final variable so the anonymous class can capture
            // it.
            holder.ll.setOnClickListener(new View.OnClickListener() {//点击监听
                @Override
                public void onClick(View arg0) {
                    if (myuser.m_olduser) {
                        // Old users hear a row only when it has Chinese text. The file name is
                        // appended to a fixed example-audio path.
                        if (wordObj.getZh() != null && wordObj.getZh().length() > 0) playAudio("http://media.phonetic.example/upload/word/example/" + wordObj.getAudio(), viewTag.imageView);
                    }else{//新用户的播放
                        // New users play every row, including the word row, through the proxy URL
                        // built from audiourl and the audio file name.
                        final String url = MyApplication.getProxy().getProxyUrl(wordObj.audiourl + "&filename=" + wordObj.getAudio());//通过代理缓存并播放
                        playAudio(url, viewTag.imageView);
                    }
                }
            });
            return view1;
        }
    }

    //列表项控件缓存
    private static class TextViewTag {
        /**
         * Holds the views found once for a row layout, so getView can rebind a recycled row
         * without calling findViewById again.
         */
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public ImageView imageView;
        public LinearLayout ll;

        public TextViewTag(TextView textView1, TextView textView2, TextView textView3, ImageView imageView, LinearLayout ll) {
            this.textView1 = textView1;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.imageView = imageView;
            this.ll = ll;
        }
    }

    /**
     * 播放音频
     */
    private void playAudio(String url, final ImageView imageView) {
        // The first call creates the player. Later calls reset the same player, so starting
        // another row stops whatever was playing. In both cases the tapped row's icon switches to
        // icon_play when playback starts and back to role_hf0 when it completes.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);//设置播放链接
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                // Returning false tells MediaPlayer the error was not handled, so it calls the
                // completion listener, which restores the idle icon.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                // A failing setDataSource is only logged. The player is kept, and the next tap
                // goes through the reset branch.
                e.printStackTrace();
            }
        } else {
            try {
                // reset() calls no completion listener, so the row that was playing gets its idle
                // icon back here.
                playingView.setImageResource(R.mipmap.role_hf0);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Recorded after either branch, so the next call can reset this row's icon.
        playingView = imageView;
    }

    @Override
    protected void onDestroy() {
        // Releasing the player and clearing the field frees the native player once the screen is
        // gone.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void initImmersionBar() {
        // The status bar is applied through ImmersionBar with the toolbar as the title bar and
        // keyboard handling enabled.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
