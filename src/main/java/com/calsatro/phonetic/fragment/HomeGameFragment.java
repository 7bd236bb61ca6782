/*
 * Shows a grid of phonetic symbols and lets the user hear a sample word for the chosen symbol,
 * record their own attempt and replay it. The symbol list comes from a fixed JSON string when
 * myuser.m_olduser is set, otherwise from DataSave.phoneticList. Tapping a grid cell sets
 * nowpsy_index and nowword: old users get the word through an HTTP request answered in
 * wordHandler, others read it from the symbol's pword. The record button toggles an
 * AMRAudioRecorder through record(), and the replay button plays the last finished recording.
 * Sample words and recordings share the single mediaPlayer, so starting one sound cuts off the
 * other.
 */
package com.calsatro.phonetic.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.water.amraudiorecorder.AMRAudioRecorder;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.adpter.SimpleBaseAdapter;
import com.calsatro.phonetic.alipay.PayDemoActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.main.entity.PhoneticSy;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.MyGridView;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_game_home)
public class HomeGameFragment extends BaseFragment{
    @ViewInject(R.id.gridView) private MyGridView gridView;
    @ViewInject(R.id.tv) private TextView tv;
    @ViewInject(R.id.ly_ll) private LinearLayout ly_ll;
    @ViewInject(R.id.hf_ll) private LinearLayout hf_ll;
    @ViewInject(R.id.iv1) private ImageView iv1;
    @ViewInject(R.id.iv2) private ImageView iv2;
    private GridViewAdapter gridViewAdapter;
    private ArrayList<PhoneticSy> phoneticSyArrayList;
    /**
     * Index into phoneticSyArrayList of the selected cell; -1 means nothing is selected yet, which
     * the record button checks before it does anything.
     */
    private int nowpsy_index = -1;
    private AMRAudioRecorder mRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Sample word for the selected symbol. For old users it is cleared on each new selection and
     * stays null until wordHandler receives a reply.
     */
    private Word nowword;

    /**
     * audio_path is the full path of the last finished recording and stays null until one exists;
     * record_path is only the file name of the recording in progress.
     */
    private String audio_path,record_path;

    @Override
    protected void initData() {
        if(myuser.m_olduser){
            String psy =" [\n" +
                "\t\t\t{\"id\":\"18911\",\"en\":\"i:\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18912\",\"en\":\"i\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18913\",\"en\":\"e\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18914\",\"en\":\"æ\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18915\",\"en\":\"ɜ:\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18916\",\"en\":\"ə\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18917\",\"en\":\"ʌ\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18918\",\"en\":\"u:\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18919\",\"en\":\"ʊ\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18920\",\"en\":\"ɒ\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18921\",\"en\":\"ɔ:\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"18922\",\"en\":\"ɑː\",\"pid\":8,\"name\":\"单元音\"},\n" +
                "\t\t\t{\"id\":\"32584\",\"en\":\"eɪ\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32585\",\"en\":\"aɪ\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32586\",\"en\":\"ɔɪ\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32587\",\"en\":\"əʊ\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32588\",\"en\":\"ɪə\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32589\",\"en\":\"eə\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32590\",\"en\":\"ʊə\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32591\",\"en\":\"aʊ\",\"pid\":7,\"name\":\"双元音\"},\n" +
                "\t\t\t{\"id\":\"32555\",\"en\":\"p\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32559\",\"en\":\"t\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32561\",\"en\":\"k\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32556\",\"en\":\"b\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32562\",\"en\":\"g\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32560\",\"en\":\"d\",\"pid\":0,\"name\":\"爆破音\"},\n" +
                "\t\t\t{\"id\":\"32557\",\"en\":\"f\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32563\",\"en\":\"s\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32565\",\"en\":\"∫\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32566\",\"en\":\"ʒ\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32567\",\"en\":\"θ\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32568\",\"en\":\"h\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32558\",\"en\":\"v\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32564\",\"en\":\"z\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32569\",\"en\":\"ð\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32570\",\"en\":\"r\",\"pid\":1,\"name\":\"摩擦音\"},\n" +
                "\t\t\t{\"id\":\"32571\",\"en\":\"tʃ\",\"pid\":2,\"name\":\"破擦音\"},\n" +
                "\t\t\t{\"id\":\"32573\",\"en\":\"tr\",\"pid\":2,\"name\":\"破擦音\"},\n" +
                "\t\t\t{\"id\":\"32575\",\"en\":\"ts\",\"pid\":2,\"name\":\"破擦音\"},\n" +
                "\t\t\t{\"id\":\"32572\",\"en\":\"dʒ\",\"pid\":2,\"name\":\"破擦音\"},\n" +
                "\t\t\t{\"id\":\"32574\",\"en\":\"dr\",\"pid\":2,\"name\":\"破擦音\"},\n" +
                "\t\t\t{\"id\":\"32576\",\"en\":\"dz\",\"pid\":2,\"name\":\"破擦音\"},\t\n" +
                "\t\t\t{\"id\":\"32577\",\"en\":\"m\",\"pid\":3,\"name\":\"鼻音\"},\n" +
                "\t\t\t{\"id\":\"32578\",\"en\":\"n\",\"pid\":3,\"name\":\"鼻音\"},\n" +
                "\t\t\t{\"id\":\"32579\",\"en\":\"ŋ\",\"pid\":3,\"name\":\"鼻音\"},\n" +
                "\t\t\t{\"id\":\"32580\",\"en\":\"l\",\"pid\":4,\"name\":\"舌侧音\"},\n" +
                "\t\t\t{\"id\":\"32582\",\"en\":\"w\",\"pid\":5,\"name\":\"半元音\"},\n" +
                "\t\t\t{\"id\":\"32581\",\"en\":\"j\",\"pid\":5,\"name\":\"半元音\"}\n" +
                "\t\t]";
            // The fixed list gives each symbol an id, its en text, a pid group and a group name;
            // pid values 8, 7 and 0 to 5 match the colour branches in GridViewAdapter.
            phoneticSyArrayList = (ArrayList<PhoneticSy>) JSON.parseArray(psy,PhoneticSy.class);
        }else {
            phoneticSyArrayList = DataSave.phoneticList;
        }
        // A null or empty list leaves the grid without an adapter, so nothing is shown and no cell
        // can be selected.
        if(phoneticSyArrayList!=null && phoneticSyArrayList.size()>0){
            gridViewAdapter = new GridViewAdapter(getActivity(),phoneticSyArrayList);
            gridView.setAdapter(gridViewAdapter);
        }
    }

    @Override
    protected void setListener() {
        // Recording needs a selected symbol and the RECORD_AUDIO permission; record() runs only
        // from the permission callback, and only for request code 1 with the first result granted.
        ly_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nowpsy_index==-1){
                    ToastMaker.showShortToast("请先选择音标！");
                }else {
                    final BaseActivity mact = (BaseActivity) getActivity();
                    if (mact != null) {
                        mact.requestPermission(1, new BaseActivity.AndroidBasePermissionListener() {
                            @Override
                            public void permissionResult(int requestCode, int[] grantResults) {
                                if (requestCode == 1) {
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        record();
                                    } else {
                                        Toast.makeText(mact, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, Manifest.permission.RECORD_AUDIO);
                    }
                    // This pause runs as soon as the permission request is issued, not after the
                    // result, so playback stops even if the permission is then denied.
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }
            }
        });

        // Does nothing until a recording has finished once, because audio_path is only set when a
        // recording stops.
        hf_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(audio_path!=null){
                    playAudio(audio_path,iv1);
                }
            }
        });
    }

    /**
     * Acts as a toggle. A first call with no recorder starts a new recording, and the next call
     * stops it and plays it back. A call that finds a recorder that is no longer recording does
     * nothing.
     */
    private void record(){
        if(mRecorder == null){
            hf_ll.setVisibility(View.GONE);
            // The name is the current time in milliseconds plus ".amr", so each recording gets a
            // new file in the same folder.
            record_path = new Date().getTime()+".amr";
            // mRecorder is already null in this branch, so this call does nothing here.
            resetRecording();
            String path = MyApplication.getInstance().getFilesDir().getAbsolutePath()+"/yinbiao/";
            File file = new File(path);
            // mkdirs creates the folder under the app's files directory on first use; the recorder
            // is then given the folder and the file name separately.
            if(!file.exists()){ file.mkdirs(); }
            mRecorder = new AMRAudioRecorder(path, record_path);
            mRecorder.start();
            tv.setText("正在录音中...");
            iv2.setImageResource(R.mipmap.icon_play);
        }else {
            if(mRecorder.isRecording()){
                mRecorder.stop();
                audio_path = mRecorder.getAudioFilePath();
                playAudio(audio_path,iv1);
                // nowpsy_index cannot have changed since recording began, because grid taps are
                // refused while the recorder is recording, so the label returns to the symbol that
                // was selected.
                tv.setText(phoneticSyArrayList.get(nowpsy_index).getEn()+" "+phoneticSyArrayList.get(nowpsy_index).getName());
                hf_ll.setVisibility(View.VISIBLE);
                // Dropping the recorder here makes the next tap on the record button take the
                // start branch again.
                resetRecording();
                iv2.setImageResource(R.mipmap.role_record0);
            }
        }
    }

    /**
     * Stops and discards the current recorder; it does nothing when none exists. Every path that
     * ends a recording goes through here.
     */
    private void resetRecording(){
        if(mRecorder!=null){
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Plays path through the shared player and swaps iv to the playing icon once prepared and back
     * when done. Callers pass null for iv when playing sample words, so no icon changes for them.
     * An IOException from setDataSource is printed and nothing plays.
     */
    private void playAudio(final String path, final ImageView iv) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (iv != null) {
                            iv.setImageResource(R.mipmap.icon_play);
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (iv != null) {
                            iv.setImageResource(R.mipmap.role_hf0);
                        }
                    }
                });
                // Returning false makes MediaPlayer go on to call the completion listener, so
                // after a playback error iv still returns to the idle icon.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // reset returns the player to its idle state, which is required before
                // setDataSource can be called again; it also stops any sound already playing.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (iv != null) {
                            iv.setImageResource(R.mipmap.icon_play);
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (iv != null) {
                            iv.setImageResource(R.mipmap.role_hf0);
                        }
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
    }

    /**
     * Releases the recorder and the player when the fragment is destroyed; setting mediaPlayer to
     * null means any later playAudio call builds a new player instead of using the released one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        resetRecording();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Only hiding is handled: playback is paused and an active recording is dropped without
     * setting audio_path, so replay keeps the previous recording. Showing the fragment again
     * changes nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            if(mediaPlayer!=null)
            mediaPlayer.pause();
            if(mRecorder!=null){
                if(mRecorder.isRecording()){
                    resetRecording();
                    iv2.setImageResource(R.mipmap.role_record0);
                }
            }
        }
    }

    /**
     * Binds one grid cell per PhoneticSy, colours it by selection and pid group, shows the lock
     * overlay and handles taps that select a symbol or open the payment screen.
     */
    private class GridViewAdapter extends SimpleBaseAdapter<PhoneticSy> {
        GridViewAdapter(Context context, List<PhoneticSy> list){
            super(context,list);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            // Cells are inflated once and their child views kept in a TextViewTag, so recycled
            // cells skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.dogame_item, parent, false);
                TextView textView = convertView.findViewById(R.id.tv);
                LinearLayout ll = convertView.findViewById(R.id.ll);
                LinearLayout lock_ll = convertView.findViewById(R.id.lock_ll);
                textViewTag = new TextViewTag(textView, ll,lock_ll);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }
            final PhoneticSy phoneticSy = datas.get(position);
            textViewTag.textView.setText(phoneticSy.getEn());
            // The selected cell is white. Any other cell is coloured by its pid, and a pid outside
            // the eight listed values gets no colour set here.
            if (position == nowpsy_index) {
                textViewTag.ll.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                if (phoneticSy.getPid() == 8) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#FFE0E0"));
                } else if (phoneticSy.getPid() == 7) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#F3E0F5"));
                } else if (phoneticSy.getPid() == 0) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#E0E3F5"));
                } else if (phoneticSy.getPid() == 1) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#E0F4F5"));
                } else if (phoneticSy.getPid() == 2) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#E0F5E1"));
                } else if (phoneticSy.getPid() == 3) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#F1F5E1"));
                } else if (phoneticSy.getPid() == 4) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#f9cbda"));
                } else if (phoneticSy.getPid() == 5) {
                    textViewTag.ll.setBackgroundColor(Color.parseColor("#E9BEA0"));
                }
            }

            // The first five grid positions are always unlocked; any other position is unlocked
            // only when the book status is "1" or m_checkstatus is set. The click check below is
            // the exact negation of this test, so change both together or the lock icon and the
            // click behaviour will disagree.
            if(SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") || position<5||myuser.m_checkstatus){
                textViewTag.lock_ll.setVisibility(View.GONE);
            } else {
                textViewTag.lock_ll.setVisibility(View.VISIBLE);
            }
            // The listener is set again on each bind so that it captures the position and
            // PhoneticSy of the current row, not those of a recycled cell's earlier row.
            textViewTag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") && position>=5 && !myuser.m_checkstatus){
                        Intent intent = new Intent(getActivity(), PayDemoActivity.class);
                        startActivity(intent);
                        return;
                    }
                    // Selection is refused while recording, which keeps nowpsy_index fixed until
                    // record() stops and restores the label.
                    if(mRecorder!=null){
                        if(mRecorder.isRecording()){
                            ToastMaker.showShortToast("正在录音中...");
                            return;
                        }
                    }
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(phoneticSy.getEn()+" "+phoneticSy.getName());
                    // Old users: tapping the selected cell again replays the cached word with no
                    // new request, but does nothing while the reply is still pending (nowword
                    // null). A new selection clears nowword, redraws the grid and sends a word
                    // request with the user id, "76" and the symbol id, and wordHandler receives
                    // the reply.
                    if(myuser.m_olduser){
                        if(nowpsy_index==position){
                            if (nowword != null) {
                                playAudio("http://media.phonetic.example/upload/word/mp3/"+nowword.getAudio_0(),null);
                            }
                        }else {
                            nowpsy_index = position;
                            nowword = null;
                            gridViewAdapter.notifyDataSetChanged();
                            AsyncHttpPost.getInstance(wordHandler).word(SharedUtils.getUserId(MyApplication.getInstance()), "76", phoneticSy.getId() + "");
                        }
                    }else {
                        // Other users: the word comes straight from the symbol's pword. Its audio
                        // URL is audio0url with a filename parameter added, passed through the
                        // application's proxy before it is played. A symbol without pword is
                        // selected silently.
                        nowpsy_index = position;
                        gridViewAdapter.notifyDataSetChanged();
                        nowword = phoneticSyArrayList.get(nowpsy_index).pword;
                        if (nowword != null) {
                            String vpath = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                            playAudio(vpath,null);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Row ids are just positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can update views and
     * start playback. A what of 3 carries a Word in obj and -3 signals failure; other codes are
     * ignored.
     */
    Handler wordHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                nowword = (Word)msg.obj;
                // A success message with a null Word is reported with the same error toast as a
                // failure.
                if (nowword != null) {
                    playAudio("http://media.phonetic.example/upload/word/mp3/"+nowword.getAudio_0(),null);
                } else {
                    ToastMaker.showShortToast("获取音标错误");
                }
            } else if (msg.what == -3) {
                ToastMaker.showShortToast("获取音标错误");
            }
        }
    };

    /**
     * Holder stored as the tag of each recycled grid cell: the symbol text, the background
     * container that takes the colour and click listener, and the lock overlay.
     */
    private static class TextViewTag {
        public TextView textView;
        public LinearLayout ll;
        public LinearLayout lock_ll;
        public TextViewTag(TextView textView, LinearLayout ll,LinearLayout lock_ll) {
            this.textView = textView;
            this.ll = ll;
            this.lock_ll = lock_ll;
        }
    }
}
