/*
 * Walks the learner through the multiple-choice (type "4") exercises of the word cached in
 * DataSave.nowword, one at a time, and reveals right and wrong marks once an option is tapped.
 * onCreate filters the exercises and calls initEx, which parses the current exercise into
 * OptionObj rows in the old or new data format chosen by myuser.m_olduser, sets up the continue
 * button, builds a fresh adapter and starts the exercise audio. The continue button moves
 * now_index_ forward through initEx; after the last exercise it opens DoSayFastActivity when the
 * word has a type "3" exercise, then finishes. One MediaPlayer is reused for every clip and
 * released in onDestroy.
 */
package com.calsatro.phonetic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.calsatro.phonetic.main.entity.OptionObj;
import com.calsatro.phonetic.view.ListViewForScrollView;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 练一练
 */
@ContentView(R.layout.activity_do_exercise)
public class DoExerciseActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.tv)
    private TextView textView;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    /**
     * Holds only the type "4" exercises, in their original order; now_index_ indexes into this
     * list, not into nowword.getExercises().
     */
    private List<Word.ExercisesBean> exercisesBeanList;
    private Word nowword;

    /**
     * View holder stored as each row's tag, so recycled rows reuse their looked-up views instead
     * of calling findViewById again.
     */
    private static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public LinearLayout ll;
        public LinearLayout ll2;

        public TextViewTag(LinearLayout ll, LinearLayout ll2, TextView textView, TextView textView2, ImageView iv) {
            this.ll = ll;
            this.ll2 = ll2;
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = iv;

        }

        public ImageView imageView;
    }

    /**
     * The adapter reads nowExercisesBean's submitted flag to decide whether to reveal results;
     * nowOptions is the adapter's data for the current exercise.
     */
    private Word.ExercisesBean nowExercisesBean;
    private List<OptionObj> nowOptions;

    private MediaPlayer mediaPlayer;

    private int now_index_ = 0;

    /**
     * Only set while the last exercise is shown; the continue button reads it to decide whether to
     * open DoSayFastActivity.
     */
    private boolean if_next;

    private ListViewAdapter listViewAdapter;
    /**
     * Captured once when the activity is built; its m_olduser flag selects both how exercises are
     * parsed and how rows are rendered.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_tv.setText("练一练");

        //取出缓存数据进行处理
        nowword = DataSave.nowword;

        // Without a cached word nothing can be shown, so the user gets a toast and the activity
        // closes.
        if (nowword != null) {
            //初始化练习题列表
            exercisesBeanList = new ArrayList<>();

            //将所有type为4的选择题取出显示

            if (nowword.getExercises() != null && nowword.getExercises().size() > 0) {
                for (int i = 0; i < nowword.getExercises().size(); i++) {
                    if (nowword.getExercises().get(i).getType().equals("4")) {
                        exercisesBeanList.add(nowword.getExercises().get(i));
                    }
                }
            }

            //初始化问题
            if (exercisesBeanList.size() > 0) {
                initEx(0);
            }

        }else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }

    /**
     * Rebuilds the whole screen for the exercise at index; the caller must pass a valid index into
     * exercisesBeanList.
     */
    public void initEx(int index){
        now_index_ = index;
        nowExercisesBean = exercisesBeanList.get(index);
        // Clearing the flag hides notes and marks until an option is tapped, even if the exercise
        // was answered before.
        nowExercisesBean.setIf_submited(false);

        nowOptions = new ArrayList<>();

        // Old format packs the prompt and the answer texts into the question as "prompt^a#b#…";
        // option texts come from items split on CRLF at the same index. Example: question
        // "Pick^a#b", items "x\r\ny", answer "1" gives options (x,a) and (y,b), with the second
        // marked correct.
        if (myuser.m_olduser){
            textView.setText(nowExercisesBean.getQuestion().split("\\^")[0]);

            // The number of "#" parts sets the option count, so items must have at least that many
            // lines.
            String[] optionsArray = nowExercisesBean.getQuestion().split("\\^")[1].split("#");

            for (int i = 0;i<optionsArray.length;i++){
                OptionObj optionObj = new OptionObj();
                optionObj.setQus(nowExercisesBean.getItems().split("\\r\\n")[i]);
                optionObj.setAns(optionsArray[i]);
                // The answer is a zero-based option index.
                if (i == Integer.parseInt(nowExercisesBean.getAnswer())){
                    optionObj.setIf_answer(true);
                }
                optionObj.setIf_selected(false);

                nowOptions.add(optionObj);

            }

        }else {
            // New format shows the whole question; option texts come from items and answer texts
            // from the note.
            textView.setText(nowExercisesBean.getQuestion());

            String[] itemArray = nowExercisesBean.getItems().split("\r\n");

            String[] noteArray;

            // A note is split per option on CRLF, or on "&nbsp;" when it has no CRLF. Options
            // beyond the note count get no answer text.
            if (nowExercisesBean.note.contains("\r\n")){
                noteArray = nowExercisesBean.note.split("\r\n");
            }else {
                noteArray = nowExercisesBean.note.split("&nbsp;");
            }

            // Here the item lines set the option count, so a short note simply leaves later
            // options without answer text.
            for (int i = 0;i<itemArray.length;i++){
                OptionObj optionObj = new OptionObj();
                optionObj.setQus(itemArray[i]);
                if (i < noteArray.length) {
                    optionObj.setAns(noteArray[i]);
                }
                if (i == Integer.parseInt(nowExercisesBean.getAnswer())){
                    optionObj.setIf_answer(true);
                }
                optionObj.setIf_selected(false);

                nowOptions.add(optionObj);
            }
        }

        //判断音频是否存在，存在就显示音频播放图标，不存在就不显示
        if (nowExercisesBean.getMedia() != null && nowExercisesBean.getMedia().length() > 0){
            play_iv.setVisibility(View.VISIBLE);
        }else {
            play_iv.setVisibility(View.GONE);
        }

        //判断是否是最后一题
        if (now_index_ == (exercisesBeanList.size()-1)){
            //判断是否有下一步
            if_next = false;

            if (nowword.getExercises() != null && nowword.getExercises().size() > 0) {
                for (int i = 0; i < nowword.getExercises().size(); i++) {
                    if (nowword.getExercises().get(i).getType().equals("3")) {
                        if_next = true;
                        break;
                    }
                }
            }

            // Otherwise the button keeps the label from the layout.
            if (!if_next){
                continue_bt.setText("回到主页");
            }

        }

        // A new adapter per exercise makes every row re-render from the new options and the reset
        // submitted flag.
        listViewAdapter = new ListViewAdapter(DoExerciseActivity.this, nowOptions);
        listview.setAdapter(listViewAdapter);

        // Old users fetch the clip from a fixed media path plus the file name; others go through
        // the application proxy with mediaurl plus a filename parameter. The clip starts playing
        // as soon as it is prepared.
        if (nowExercisesBean.getMedia() != null){
            if (myuser.m_olduser) {
                playAudio("http://media.example/upload/exercise/mp3/" + nowExercisesBean.getMedia(), play_iv);
            }else {
                playAudio(MyApplication.getProxy().getProxyUrl(nowExercisesBean.mediaurl + "&filename=" + nowExercisesBean.getMedia()), play_iv);

            }
        }
    }



    /**
     * Wires the back area, the continue button and the replay icon.
     */
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing stops the current clip from playing over the next screen, and the icon
                // returns to its idle image.
                if (mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_hf0);
                }
                // Before the last exercise, step forward; at the last, optionally open the
                // speaking screen, then close this one either way.
                if (now_index_ < exercisesBeanList.size() - 1){
                    now_index_++;

                    initEx(now_index_);

                }else if (now_index_ == (exercisesBeanList.size() - 1)){
                    if (if_next){
                        //跳转到说一说页面
                        startActivity(new Intent(DoExerciseActivity.this, DoSayFastActivity.class));
                    }

                    finish();

                }
            }
        });

        // Replays the same URL that initEx built for the current exercise.
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myuser.m_olduser) {
                    playAudio("http://media.example/upload/exercise/mp3/" +
                            nowExercisesBean.getMedia(), play_iv);
                }else {
                    playAudio(MyApplication.getProxy().getProxyUrl(nowExercisesBean.mediaurl + "&filename=" + nowExercisesBean.getMedia()), play_iv);

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources; nulling it keeps later code from touching a
        // released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The first call creates the player; later calls reset the same instance, because a player
     * must be back in the idle state before setDataSource accepts a new URL. Preparation is
     * asynchronous: onPrepared starts playback and shows the playing icon, and completion restores
     * the idle icon.
     */
    private void playAudio(String url, final ImageView iv) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });

                // Returning false makes MediaPlayer call the completion listener after an error,
                // which puts the idle icon back.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });

            } catch (IOException e) {
                // If the source cannot be set, the error is only printed; nothing plays and the
                // icon is unchanged.
                e.printStackTrace();
            }

        } else {
            try {
                // reset() clears the previous source and listeners so the new URL can be set on
                // the same player.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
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

    }

    @Override
    protected void initImmersionBar() {
        // Keeps the toolbar clear of the status bar and lets the layout adjust for the soft
        // keyboard.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    /**
     * Renders one row per OptionObj, showing the option text, its answer text and a result mark.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<OptionObj> {

        public ListViewAdapter(Context context, List<OptionObj> arrayList) {
            super(context, arrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            TextViewTag tag;

            // A row is inflated only when there is no recycled view; otherwise its holder comes
            // back from the tag.
            if (convertView == null) {
                v = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) v.findViewById(R.id.tv);
                TextView textView2 = (TextView) v.findViewById(R.id.tv2);
                ImageView imageView = (ImageView) v.findViewById(R.id.img);
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.ll);
                LinearLayout linearLayout2 = (LinearLayout) v.findViewById(R.id.iv_ll);

                tag = new TextViewTag(linearLayout, linearLayout2, textView, textView2, imageView);
                v.setTag(tag);
            } else {
                v = convertView;
                tag = (TextViewTag) v.getTag();
            }

            final OptionObj optionObj = datas.get(position);

            // Null or empty texts become "", so the later contains, indexOf and Html calls always
            // get a string.
            String qus_temp = "";
            if (!TextUtils.isEmpty(optionObj.getQus())){
                qus_temp = optionObj.getQus().trim();
            }
            String ans_temp = "";
            if (!TextUtils.isEmpty(optionObj.getAns())){
                ans_temp = optionObj.getAns().trim();
            }

            if (myuser.m_olduser) {
                // In the old format "@" marks the start and "$" the end of a highlighted part.
                // Example: "c@at$s" gives index_1 = 1 and index_2 = 4 - 1 = 3; after the markers
                // are removed the text is "cats" and span [1,3) colours "at". The -1 accounts for
                // the removed "@". Only the first pair sets the span, but every marker is removed.
                if (qus_temp.contains("@")) {
                    int index_1 = qus_temp.indexOf("@");
                    int index_2 = qus_temp.indexOf("$") - 1;
                    qus_temp = qus_temp.replaceAll("@", "");
                    qus_temp = qus_temp.replaceAll("\\$", "");

                    tag.textView.setText(qus_temp);
                    SpannableString spannableString = new SpannableString(tag.textView.getText().toString());
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), index_1, index_2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tag.textView.setText(spannableString);
                } else {
                    tag.textView.setText(qus_temp);
                }

                // The answer text uses the same "@…$" highlight rule as the option text.
                if (ans_temp.contains("@")) {
                    int index_3 = ans_temp.indexOf("@");
                    int index_4 = ans_temp.indexOf("$") - 1;
                    ans_temp = ans_temp.replaceAll("@", "");
                    ans_temp = ans_temp.replaceAll("\\$", "");

                    tag.textView2.setText(ans_temp);
                    SpannableString spannableString1 = new SpannableString(tag.textView2.getText().toString());
                    spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#d83b36")), index_3, index_4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tag.textView2.setText(spannableString1);
                } else {
                    tag.textView2.setText(ans_temp);
                }
            } else {
                // Newer-format items and notes are rendered as HTML, so entities such as "&nbsp;"
                // and markup inside them are interpreted rather than shown literally.
                tag.textView.setText(Html.fromHtml(qus_temp));
                tag.textView2.setText(Html.fromHtml(ans_temp));
            }

            // After submission the answer text shows. The chosen row gets a correct or error mark,
            // and an unchosen correct option also gets the correct mark so the right answer is
            // visible. Other rows stay INVISIBLE to keep their space. Before submission both the
            // text and the mark are GONE.
            if (nowExercisesBean.getIf_submited()) {
                tag.textView2.setVisibility(View.VISIBLE);
                if (optionObj.isIf_selected()) {
                    if (optionObj.isIf_answer()) {
                        tag.imageView.setImageResource(R.mipmap.word_correct);
                    } else {
                        tag.imageView.setImageResource(R.mipmap.word_error);
                    }
                    tag.ll2.setVisibility(View.VISIBLE);
                } else {
                    if (optionObj.isIf_answer()) {
                        tag.imageView.setImageResource(R.mipmap.word_correct);
                        tag.ll2.setVisibility(View.VISIBLE);
                    } else {
                        tag.ll2.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                tag.textView2.setVisibility(View.GONE);
                tag.ll2.setVisibility(View.GONE);
            }

            // Tapping marks this option as chosen, flags the whole exercise as submitted and plays
            // the matching feedback sound. Taps stay enabled afterwards, so more options can
            // become chosen.
            tag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionObj.setIf_selected(true);

                    nowExercisesBean.setIf_submited(true);

                    if (optionObj.isIf_answer()) {
                        playRightAudio();
                    } else {
                        playErrorAudio();
                    }


                    // Redraws every row so all of them switch to the revealed state at once.
                    listViewAdapter.notifyDataSetChanged();
                }
            });

            return v;
        }

        /**
         * Rows have no stable ids of their own, so the position serves as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
