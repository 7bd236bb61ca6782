/*
 * Shows the follow-along exercises of the current word as a list. Each row lets the user play the
 * reference audio, record their own reading as an AMR file, send it for scoring and see the result
 * as a row of star icons. The word comes from DataSave.nowword. For old users its exercises are
 * filtered locally; for other users they are fetched first, and wordExerciseHandler turns the
 * reply into ExercisesBean objects before the same filtering. The adapter's click handlers, stt()
 * and sttHandler share mRecorder, audio_path and now_playing_index, so a score always lands on the
 * row where the last recording began. One MediaPlayer is reused for every playback and is released
 * in onDestroy.
 */
package com.calsatro.phonetic.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.barlibrary.ImmersionBar;
import com.water.amraudiorecorder.AMRAudioRecorder;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.adpter.SimpleBaseAdapter;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.entity.Stt;
import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.view.ListViewForScrollView;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_do_follow_main)
//跟读模块
public class DoFollowMainActivity extends BaseActivity {

    @ViewInject(R.id.title_tv)
    private TextView title_tv;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;


    /**
     * Rebuilt whenever exercisesBeanList is replaced, so the list view always shows the current
     * filtered list.
     */
    private ListViewAdapter listViewAdapter;
    /**
     * Holds only the exercises whose type is "1". now_playing_index is a position in this list,
     * and sttHandler writes scores into it. It stays null on the fetch path until a reply with
     * code 170 arrives.
     */
    private List<Word.ExercisesBean> exercisesBeanList;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * Shared with DataSave. wordExerciseHandler replaces its exercises with the fetched ones.
     */
    private Word nowword;
    /**
     * Read once when the activity is built. m_olduser chooses between the fixed server URLs and
     * the AsyncHttpPost calls and proxy used for other users.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Null means no recording has started. The record button uses this to decide whether a tap
     * starts a new recording or stops the current one.
     */
    private AMRAudioRecorder mRecorder;

    /**
     * Full path of the last finished recording. It is used for playback and stored on the scored
     * exercise.
     */
    private String audio_path;
    /**
     * File name only, built from the current time in milliseconds plus ".amr". The directory is
     * passed to the recorder separately.
     */
    private String record_path;
    /**
     * -1 until a recording starts. After that it is the adapter position of the row being
     * recorded, and the score reply is written there.
     */
    private int now_playing_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_tv.setText("练一练");

        // Without a word there is nothing to show, so the else branch below shows a toast and
        // closes the screen.
        nowword = DataSave.nowword;

        if (nowword != null) {
            // Old users already have exercises on the word, so the type "1" ones are picked here
            // with no network call.
            if(myuser.m_olduser)
            {
                exercisesBeanList = new ArrayList<>();
                if (nowword.getExercises() != null && nowword.getExercises().size() > 0) {
                    for (int i = 0; i < nowword.getExercises().size(); i++) {
                        if (nowword.getExercises().get(i).getType().equals("1")) {
                            exercisesBeanList.add(nowword.getExercises().get(i));
                        }
                    }
                }
                listViewAdapter = new ListViewAdapter(DoFollowMainActivity.this, exercisesBeanList);
                listview.setAdapter(listViewAdapter);
                // Reset because the list was just rebuilt and no recording belongs to it yet.
                now_playing_index = -1;
            }
            else
            {
                // The list stays empty until wordExerciseHandler gets the reply and sets the
                // adapter.
                AsyncHttpPost.getInstance(wordExerciseHandler).WordExercises(nowword.getWord_id());
            }

        } else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Continue opens the next exercise screen and closes this one, so back does not return
        // here.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoFollowMainActivity.this, DoExerciseActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Stops and drops the recorder so the next tap on a record button starts a fresh recording.
     * Does nothing when no recorder exists.
     */
    private void resetRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Gets the scoring reply on the main thread and closes the wait dialog opened in stt(). Code
     * 129 carries a JSONArray whose first element is the score as text. Code 4 carries an Stt with
     * a rate. Any other code gives a fixed 61.
     */
    Handler sttHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            dialog.dismiss();
            if (msg.what == 129) {
                JSONArray a = (JSONArray) msg.obj;
                // A missing first element gives "-1", which floors to -1 and is then raised to 21.
                // A non-numeric string makes parseFloat throw.
                String score_ = a.optString(0, "-1");
                int score = (int) Math.floor(Float.parseFloat(score_));
                // Any score under 20 is shown as 21. For example "17.8" floors to 17 and becomes
                // 21, while "85.6" floors to 85 and stays 85.
                if (score < 20) {
                    score = 21;
                }
                // This relies on now_playing_index still pointing at the row that was recorded. It
                // is set when the recording starts.
                exercisesBeanList.get(now_playing_index).setScore(score);
            } else if(msg.what == 4) {
                Stt stt = (Stt)msg.obj;
                double score_ = stt.getRate();
                int score = (int) Math.floor(score_);
                if (score < 20) {
                    score = 21;
                }
                exercisesBeanList.get(now_playing_index).setScore(score);
            }else {
                // 61 falls in the 60 to 79 band, so the row gets the middle set of star icons.
                exercisesBeanList.get(now_playing_index).setScore(61);
            }
            // Redraws the rows so getView now sees both the audio path and the score and shows the
            // score area.
            listViewAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Sends the recording and the text the user was meant to read for scoring. Old users post a
     * multipart form with audio, text and format "amr" to the fixed endpoint. Other users go
     * through audioscore. Both replies go to sttHandler, which closes the dialog opened here.
     */
    public void stt(File file, String text) {
        dialog = showWaitDialog("评分中...", true, null);
        if(myuser.m_olduser)
        {
            RequestParams params = new RequestParams();
            params.setUri("http://xx.speechapp.example/index.php/api/stt");
            params.addBodyParameter("audio", file);
            params.addBodyParameter("text", text);
            params.addBodyParameter("format", "amr");
            AsyncHttpPost.getInstance(sttHandler).stt(this, params);
        }
        else
        {
            AsyncHttpPost.getInstance(sttHandler).audioscore(file, text);
        }

        // Stored right away, before the score arrives. getView shows the score area only once both
        // the audio path and the score are set, so until the reply comes the row still looks
        // unscored.
        exercisesBeanList.get(now_playing_index).setAudio_path(audio_path);

    }

    /**
     * Code 170 carries a JSONArray of rows, each a positional array: id at index 0, exercise id at
     * 1, question at 3, items at 4, answer at 6, media file at 7, media URL at 8 and note at 9.
     * The opt calls fill in 0 or "" when a position is missing.
     */
    Handler wordExerciseHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == 170) {
                JSONArray exercises = (JSONArray) msg.obj;
                if (exercises != null) {
                    // This local list shadows the field. The field is assigned below with the
                    // qualified name DoFollowMainActivity.this.
                    List<Word.ExercisesBean> exercisesBeanList = new ArrayList<>();
                    JSONArray array;
                    for (int i = 0; i < exercises.length(); i++) {
                        Word.ExercisesBean exercisesBean = new Word.ExercisesBean();
                        array = exercises.optJSONArray(i);

                        int id = array.optInt(0, 0);
                        int exerciseid = array.optInt(1, 0);
                        String word = array.optString(2, "");
                        String question = array.optString(3, "");
                        String items = array.optString(4, "");
                        String items_media = array.optString(5, "");
                        String anwser = array.optString(6, "");
                        String media = array.optString(7, "");
                        String mediaurl = array.optString(8, "");
                        String note = array.optString(9, "");
                        String translate = array.optString(10, "");

                        // The exercise id is mapped to a type: 8 becomes 1 and 17 becomes 3, and
                        // any other id is kept as it is. So a row with exercise id 8 is stored as
                        // type "1" and shows up in the follow-along list.
                        int type = 0;
                        if(exerciseid == 8) {
                            type = 1;
                        } else if(exerciseid == 17) {
                            type = 3;
                        } else {
                            type = exerciseid;
                        }

                        exercisesBean.setId(String.valueOf(id));
                        exercisesBean.setWord_id(nowword.getWord_id());
                        exercisesBean.setType(String.valueOf(type));
                        exercisesBean.setQuestion(question);
                        exercisesBean.setItems(items);
                        exercisesBean.setAnswer(anwser);
                        exercisesBean.setMedia(media);
                        exercisesBean.mediaurl = mediaurl;
                        exercisesBean.note = note;
                        exercisesBeanList.add(exercisesBean);
                    }

                    // Every parsed exercise is kept on the word. Only the type "1" ones are copied
                    // into the list shown here.
                    nowword.setExercises(exercisesBeanList);
                    //循环遍历单词的例子，找出跟读内容
                    if (exercisesBeanList.size() > 0) {
                        DoFollowMainActivity.this.exercisesBeanList = new ArrayList<>();
                        for (int i = 0; i < nowword.getExercises().size(); i++) {
                            if (nowword.getExercises().get(i).getType().equals("1")) {
                                DoFollowMainActivity.this.exercisesBeanList.add(nowword.getExercises().get(i));
                            }
                        }
                        listViewAdapter = new DoFollowMainActivity.ListViewAdapter(DoFollowMainActivity.this, DoFollowMainActivity.this.exercisesBeanList);
                        listview.setAdapter(listViewAdapter);
                        // Reset because the list was just rebuilt and no recording belongs to it
                        // yet.
                        now_playing_index = -1;
                    } else {
                        ToastMaker.showShortToast("数据整理中..");
                    }
                }
            }
        }
    };

    /**
     * Binds each type "1" exercise to a row with a question, star icons, a play button, a record
     * button and a replay area.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean> {
        public ListViewAdapter(Context context, List<Word.ExercisesBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag;
            // Inflates and looks up the child views only for new rows. Recycled rows reuse the
            // holder kept in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.do_follow_list_item, parent, false);
                TextView tv1 = convertView.findViewById(R.id.tv1);
                TextView tv2 = convertView.findViewById(R.id.tv2);
                ImageView iv_s1 = convertView.findViewById(R.id.iv_s1);
                ImageView iv_s2 = convertView.findViewById(R.id.iv_s2);
                ImageView iv_s4 = convertView.findViewById(R.id.iv_s4);
                ImageView iv_s5 = convertView.findViewById(R.id.iv_s5);
                ImageView iv_s6 = convertView.findViewById(R.id.iv_s6);
                ImageView hf_iv = convertView.findViewById(R.id.hf_iv);
                LinearLayout ll1 = convertView.findViewById(R.id.ll1);
                LinearLayout ll2 = convertView.findViewById(R.id.ll2);
                LinearLayout score_ll = convertView.findViewById(R.id.score_ll);
                ImageView plays_iv = convertView.findViewById(R.id.plays_iv);
                ImageView fayin_iv = convertView.findViewById(R.id.fayin_iv);
                tag = new TextViewTag(tv1, tv2, iv_s1, iv_s2, iv_s4, iv_s5,
                        iv_s6, hf_iv, ll1, ll2, score_ll, plays_iv, fayin_iv);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }

            // Final copies that the click listeners capture, because the holder variable tag is
            // reassigned above.
            final Word.ExercisesBean exercisesBean = datas.get(position);
            final TextViewTag viewTag = tag;
            tag.tv1.setText(exercisesBean.getQuestion());
            // A row counts as scored only when it has both a recording path and a score. All five
            // stars are hidden first so a recycled row does not keep icons from a different score.
            // Scores of 80 and up show s4, s5 and s6. Scores from 60 to 79 show s4, s5 and s1.
            // Lower scores show s4, s1 and s2. For example, 72 falls in the middle band.
            if (exercisesBean.getAudio_path() != null && exercisesBean.getScore() != null) {
                tag.iv_s1.setVisibility(View.GONE);
                tag.iv_s2.setVisibility(View.GONE);
                tag.iv_s4.setVisibility(View.GONE);
                tag.iv_s5.setVisibility(View.GONE);
                tag.iv_s6.setVisibility(View.GONE);
                if (exercisesBean.getScore() >= 80) {
                    tag.iv_s4.setVisibility(View.VISIBLE);
                    tag.iv_s5.setVisibility(View.VISIBLE);
                    tag.iv_s6.setVisibility(View.VISIBLE);
                } else if (exercisesBean.getScore() >= 60) {
                    tag.iv_s4.setVisibility(View.VISIBLE);
                    tag.iv_s5.setVisibility(View.VISIBLE);
                    tag.iv_s1.setVisibility(View.VISIBLE);
                } else {
                    tag.iv_s4.setVisibility(View.VISIBLE);
                    tag.iv_s1.setVisibility(View.VISIBLE);
                    tag.iv_s2.setVisibility(View.VISIBLE);
                }
                tag.score_ll.setVisibility(View.VISIBLE);
                tag.hf_iv.setVisibility(View.VISIBLE);

                // Tapping the replay area plays the user's own recording and switches the hf_iv
                // icon while it plays.
                tag.ll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(exercisesBean.getAudio_path(), viewTag.hf_iv);
                    }
                });

            } else {
                // INVISIBLE keeps the space for the stars in the layout, while the score area and
                // replay icon are removed with GONE.
                tag.iv_s1.setVisibility(View.INVISIBLE);
                tag.iv_s2.setVisibility(View.INVISIBLE);
                tag.iv_s4.setVisibility(View.INVISIBLE);
                tag.iv_s5.setVisibility(View.INVISIBLE);
                tag.iv_s6.setVisibility(View.INVISIBLE);
                tag.score_ll.setVisibility(View.GONE);
                tag.hf_iv.setVisibility(View.GONE);
            }

            // Plays the reference audio. Old users get the fixed upload base URL plus the media
            // file name. Other users get mediaurl with "&filename=" and the media name added,
            // passed through the app proxy to get the URL that is played.
            tag.plays_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(myuser.m_olduser)
                    {
                        String url = "http://xx.speechapp.example/upload/exercise/mp3/" + exercisesBean.getMedia();
                        playAudio(url, viewTag.plays_iv);
                    }
                    else
                    {
                        String rep = exercisesBean.mediaurl +  "&filename=" + exercisesBean.getMedia();
                        String url = MyApplication.getProxy().getProxyUrl(rep);
                        playAudio(url, viewTag.plays_iv);
                    }
                }
            });

            // Each tap asks for RECORD_AUDIO with request code 1, and the callback acts as a
            // toggle. With no recorder it starts one for this row. With a recorder that is
            // recording, it stops, plays the file back, sends it for scoring and clears the
            // recorder.
            tag.fayin_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission(1, new AndroidBasePermissionListener() {
                        @Override
                        public void permissionResult(int requestCode, int[] grantResults) {
                            if (requestCode == 1) {
                                if (grantResults.length > 0
                                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    if (mRecorder == null) {
                                        // The index is fixed when recording starts. If a recording
                                        // is stopped from a different row's button, the score
                                        // still goes to the row where it began.
                                        now_playing_index = position;
                                        Date now = new Date();
                                        record_path = now.getTime() + ".amr";

                                        resetRecording();
                                        String record_dir = getApplicationContext().getFilesDir().getAbsolutePath() + "/yinbiao/";
                                        File dir = new File(record_dir);
                                        // The recordings folder under the app's files directory is
                                        // created before the recorder is given that directory.
                                        if(!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        mRecorder = new AMRAudioRecorder(record_dir, record_path);

                                        mRecorder.start();
                                        viewTag.fayin_iv.setImageResource(R.mipmap.icon_play);
                                        viewTag.tv2.setVisibility(View.VISIBLE);
                                    } else {
                                        // If a recorder exists but is not recording, the tap does
                                        // nothing.
                                        if (mRecorder.isRecording()) {
                                            viewTag.fayin_iv.setImageResource(R.mipmap.role_record0);
                                            viewTag.tv2.setVisibility(View.GONE);
                                            mRecorder.stop();
                                            audio_path = mRecorder.getAudioFilePath();
                                            playAudio(audio_path, viewTag.hf_iv);

                                            // Scoring only happens once a row index has been set.
                                            if (now_playing_index != -1) {
                                                File file = new File(audio_path);
                                                stt(file, exercisesBeanList.get(now_playing_index).getQuestion());
                                            }
                                            // Clears the recorder so the next tap starts a new
                                            // recording instead of reaching the stop branch.
                                            resetRecording();
                                        }
                                    }


                                } else {
                                    Toast.makeText(DoFollowMainActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                                }

                            }

                        }
                    }, Manifest.permission.RECORD_AUDIO);

                }
            });


            return convertView;
        }

        /**
         * The position doubles as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }


    }

    /**
     * Created on the first playback and reset for each later one, so only one sound plays at a
     * time. Released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The icon of the playback started last. The next call resets it to idle, because reset()
     * fires no completion callback.
     */
    private ImageView playingView;

    /**
     * 播放音频
     */
    private void playAudio(final String url, final ImageView iv) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);

                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });
            } catch (IOException e) {
                // If setDataSource fails, the exception is only printed. No playback starts and
                // the icon is left unchanged.
                e.printStackTrace();
            }
        } else {
            try {
                // reset() calls no completion listener, so the icon that was playing gets its idle
                // image back here.
                playingView.setImageResource(R.mipmap.role_hf0);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Kept so the next call can reset this icon before switching to a new source.
        playingView = iv;
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();

    }


    /**
     * View holder for one row. It keeps the child views found at inflate time so getView can
     * rebind recycled rows without looking them up again.
     */
    public static class TextViewTag {
        private final TextView tv1;
        private final TextView tv2;
        private final ImageView iv_s1;
        private final ImageView iv_s2;
        private final ImageView iv_s4;
        private final ImageView iv_s5;
        private final ImageView iv_s6;
        private final ImageView hf_iv;
        private final LinearLayout score_ll;
        private final LinearLayout ll2;
        private final ImageView plays_iv;
        private final ImageView fayin_iv;

        public TextViewTag(TextView tv1, TextView tv2, ImageView iv_s1, ImageView iv_s2, ImageView iv_s4, ImageView iv_s5, ImageView iv_s6, ImageView hf_iv, LinearLayout ll1, LinearLayout ll2, LinearLayout score_ll, ImageView plays_iv, ImageView fayin_iv) {
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.iv_s1 = iv_s1;
            this.iv_s2 = iv_s2;
            this.iv_s4 = iv_s4;
            this.iv_s5 = iv_s5;
            this.iv_s6 = iv_s6;
            this.hf_iv = hf_iv;
            this.score_ll = score_ll;
            this.ll2 = ll2;
            this.plays_iv = plays_iv;
            this.fayin_iv = fayin_iv;
        }
    }

    /**
     * Stops any recording still running and frees the shared player so neither outlives the
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetRecording();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
