/*
 * Shows the "看谁说的快" screen: a list of the current word's exercises whose type is "3", each row
 * showing its question and playing its audio when tapped. onCreate filters the exercises from
 * DataSave.nowword into the adapter, and both the back area and the "回到主页" button close the
 * screen. Taps go through playAudio, which reuses one MediaPlayer and remembers the icon of the
 * row last played so it can reset it. The user's m_olduser flag chooses between a fixed server
 * path and a proxy URL for the audio.
 */
package com.calsatro.phonetic.main;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * 看谁说的快界面
 */

@ContentView(R.layout.activity_do_sayfast)
public class DoSayFastActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;//列表视图
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;//回到主页按钮
    /**
     * Read once when the activity is built; m_olduser is checked on each tap to choose the URL
     * scheme.
     */
    private final NewUserInfo myuser=MyApplication.m_User;  //获取当前用户

    /**
     * Shared by every row. It is created lazily in playAudio and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set at the end of each playAudio call, so it is non-null whenever the reuse branch runs.
     */
    private ImageView playingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("看谁说的快");
        // A missing word shows a toast and finishes. The button text below is still set in that
        // case.
        Word nowword= DataSave.nowword;
        if (nowword!=null) {//如果获取到了Word文件
            List<Word.ExercisesBean> data=new ArrayList<>();
            // Only exercises whose type equals "3" are kept, in their original order. With none,
            // the list is empty.
            if (nowword.getExercises()!=null&&nowword.getExercises().size()>0) {//获取练习内容
                for (int i = 0; i < nowword.getExercises().size(); i++) {
                    if (nowword.getExercises().get(i).getType().equals("3"))//类型为3
                        data.add(nowword.getExercises().get(i));
                }
            }
            ListViewAdapter adapter=new ListViewAdapter(this,data);//生成Adapter
            listview.setAdapter(adapter);
        }else{//数据初始化失败
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
        continue_bt.setText("回到主页");
    }


    //设置返回按钮和继续按钮监听
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //列表的适配器
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean>{

        public ListViewAdapter(Context context,List<Word.ExercisesBean> data){
            super(context,data);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and cached in the tag. A recycled row is
            // rebound from that tag, so the text and listener are set again for the current
            // position.
            TextViewTag tag;
            View view=convertView;
            if (view==null){
                view=layoutInflater.inflate(R.layout.do_sayfast_item,parent,false);
                TextView tv=(TextView)view.findViewById(R.id.tv);
                ImageView imageView=(ImageView)view.findViewById(R.id.play_iv);
                LinearLayout ll=(LinearLayout)view.findViewById(R.id.ll);
                tag=new TextViewTag(tv,imageView,ll);
                view.setTag(tag);
            }else{
                tag=(TextViewTag) view.getTag();
            }

            final Word.ExercisesBean exercisesBean=datas.get(position);
            tag.textView.setText(exercisesBean.getQuestion());
            final TextViewTag viewTag=tag;
            // The listener is replaced on every bind so a recycled row plays the exercise it now
            // shows.
            tag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Old users play the media file name appended to a fixed exercise path. New
                    // users join mediaurl and the file name with "&filename=" and pass the result
                    // through the proxy.
                    if(myuser.m_olduser){        //老用户
                        String url="http://media.phonetic.example/upload/exercise/mp3/"+exercisesBean.getMedia();
                        playAudio(url,viewTag.imageView);
                    }else {
                        String url=MyApplication.getProxy().getProxyUrl(exercisesBean.mediaurl+"&filename="+exercisesBean.getMedia());
                        playAudio(url,viewTag.imageView);
                    }
                }
            });
            return view;
        }
    }

    //列表项控件缓存
    private static class TextViewTag{
        public TextView textView;
        public ImageView imageView;
        public LinearLayout ll;
        public TextViewTag( TextView textView,ImageView imageView,LinearLayout ll){
            this.textView=textView;
            this.imageView=imageView;
            this.ll=ll;
        }
    }

    /**
     * 播放音频
     */
    private void playAudio(String url,final ImageView imageView){
        // The first call creates the player. Later calls reset it, which stops any audio still
        // playing before the new URL is prepared. The icon switches to icon_play on start and back
        // to role_hf0 on completion.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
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
                // Returning false marks the error as unhandled, so MediaPlayer then calls the
                // completion listener and the idle icon returns.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                // Only logged. The player object remains, so the next tap takes the reset branch.
                e.printStackTrace();
            }
        }else{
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
        playingView = imageView;
    }

    @Override
    protected void onDestroy() {
        // The player is released and the field cleared once the screen is destroyed.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
