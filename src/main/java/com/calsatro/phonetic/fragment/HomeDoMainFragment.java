/*
 * Shows one phonetic symbol at a time: a grid of symbols, the selected symbol's category, its
 * spelling, a highlighted phonetic line, meaning lines, a demonstration video and audio. The
 * myuser.m_olduser flag picks one of two data paths. One is a built-in symbol list plus a
 * per-symbol request whose reply arrives as message 3; the other is a single list request whose
 * reply, message 131, carries every word inline. Both paths end in init(), which reads nowword and
 * nowpsy_index, fills the views and starts audio through the one shared MediaPlayer. Grid clicks
 * move nowpsy_index, and the read and follow buttons hand nowword to other screens through
 * DataSave.nowword.
 */
package com.calsatro.phonetic.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.calsatro.phonetic.DataSave;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.adpter.SimpleBaseAdapter;
import com.calsatro.phonetic.alipay.PayDemoActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.entity.Word;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.main.DoFollowMainActivity;
import com.calsatro.phonetic.main.DoReadMainActivity;
import com.calsatro.phonetic.main.entity.PhoneticSy;
import com.calsatro.phonetic.util.DisplayUtil;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_do_main)
public class HomeDoMainFragment extends BaseFragment {

    @ViewInject(R.id.cn_tv1)
    private TextView cn_tv1;
    @ViewInject(R.id.en_tv1)
    private TextView en_tv1;
    @ViewInject(R.id.emp_tv1)
    private TextView emp_tv1;
    @ViewInject(R.id.emp_iv1)
    private ImageView emp_iv1;
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @ViewInject(R.id.bt3)
    private Button bt3;
    @ViewInject(R.id.bt4)
    private Button bt4;
    @ViewInject(R.id.bt5)
    private Button bt5;

    /**
     * Tapping this area replays the main audio of the current word.
     */
    @ViewInject(R.id.en_l1)
    private LinearLayout en_l1;

    /**
     * Holds one TextView per meaning line; init() clears and rebuilds it for every word.
     */
    @ViewInject(R.id.jq_ll)
    private LinearLayout jq_ll;

    @ViewInject(R.id.video_view)
    private VideoView videoView;
    /**
     * Container for the video; bt1 shows it and bt4 hides it again.
     */
    @ViewInject(R.id.video_ll)
    private LinearLayout video_ll;

    /**
     * Created on the first playAudio call and reused for every later clip; onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Word shown now. In the built-in-list path it is null from a grid click until the matching
     * reply arrives, which is why the click handlers check for null.
     */
    private Word nowword;
    @ViewInject(R.id.gridView)
    private GridView gridView;
    private GridViewAdapter gridViewAdapter;
    /**
     * Grid position of the highlighted symbol; -1 means nothing selected yet. init() reads the
     * category name at this index, so it must be valid before init() runs.
     */
    private int nowpsy_index = -1;
    /**
     * Grid data. Entries from the server list also carry their full Word in pword; entries from
     * the built-in list do not.
     */
    private ArrayList<PhoneticSy> phoneticSyArrayList;

    @Override
    protected void initData() {
        // Built-in path: the symbol list is fixed here and each word's details are requested one
        // by one. Otherwise one list request returns everything.
        if (myuser.m_olduser) {
            // Each entry has only id, symbol, pid and category name, so the word data for the
            // first symbol still has to be fetched below.
            String s = " [\n" +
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


            // fastjson maps each JSON object onto a PhoneticSy by field name.
            phoneticSyArrayList = (ArrayList<PhoneticSy>) JSON.parseArray(s, PhoneticSy.class);
            // Stored in the static DataSave.phoneticList, where code outside this fragment can
            // read the same list.
            DataSave.phoneticList = phoneticSyArrayList;
            if (phoneticSyArrayList != null && phoneticSyArrayList.size() > 0) {
                nowpsy_index = 0;
                gridViewAdapter = new GridViewAdapter(getActivity(), phoneticSyArrayList);
                gridView.setAdapter(gridViewAdapter);
                // Requests the word for id 18911, the id of the first entry, which matches
                // nowpsy_index 0. The reply comes back to wordHandler as message 3.
                AsyncHttpPost.getInstance(wordHandler).word(
                        SharedUtils.getUserId(MyApplication.getInstance()),
                        "76", "18911");
            }
        } else {
            // The whole list for unit 13563 comes back to wordHandler as message 131. The same
            // unit id is written into every Word built from the reply.
            AsyncHttpPost.getInstance(wordHandler).wordlist("13563", 0);
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may change views
     * directly. The what codes it handles are 3 for a single Word, 131 for a JSONArray of rows and
     * -3 for a failed request.
     */
    Handler wordHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Reply to a per-symbol request. nowpsy_index has already been moved by initData or a
            // grid click, so init() pairs this word with that grid entry.
            if (msg.what == 3) {
                nowword = (Word) msg.obj;
                if (nowword != null) {
                    init();
                } else {
                    ToastMaker.showShortToast("获取音标错误");
                }
            } else if (msg.what == 131) {
                // A fresh list replaces any earlier one, so a repeated reply does not append
                // duplicates.
                phoneticSyArrayList = new ArrayList<>();
                JSONArray responseList = (JSONArray) msg.obj;
                if (responseList != null) {
                    for (int i1 = 0; i1 < responseList.length(); i1++) {
                        // Each row is a positional array. optString falls back to "" for a missing
                        // column, so a short row gives empty fields instead of throwing.
                        JSONArray item = responseList.optJSONArray(i1);
                        int id = item.optInt(0, 0);
                        String en = item.optString(1, "");
                        String zh = item.optString(2, "");
                        String name = item.optString(3, "");
                        String audio_0 = item.optString(4, "");
                        String audio_0url = item.optString(5, "");
                        String audio_1 = item.optString(6, "");
                        String audio_1url = item.optString(7, "");
                        String video = item.optString(8, "");
                        String videourl = item.optString(9, "");
                        String audio_2 = item.optString(10, "");
                        String audio_2url = item.optString(11, "");
                        String video_brush = item.optString(12, "");
                        String video_brushurl = item.optString(13, "");
                        String picture = item.optString(14, "");
                        String pictureurl = item.optString(15, "");
                        String picturethumb = item.optString(16, "");
                        String picturethumburl = item.optString(17, "");
                        String example = item.optString(18, "");
                        String exampleaudio = item.optString(19, "");
                        String exampleaudiourl = item.optString(20, "");
                        String phoneticpicture = item.optString(21, "");
                        String phonetic = item.optString(22, "");
                        String spell_audio = item.optString(23, "");
                        String spellaudio_url = item.optString(24, "");

                        PhoneticSy phoneticSy = new PhoneticSy();//音标列表
                        phoneticSy.setEn(en);
                        phoneticSy.setId(String.valueOf(id));
                        // Collapses a doubled dash in the category name to a single dash.
                        phoneticSy.setName(name.replace("——","—"));
                        // Maps the category name to a pid by substring. The values used are 0 to
                        // 5, 7 and 8, and a name that matches none of them leaves pid unset here.
                        if (name.contains("单元音")) {
                            phoneticSy.setPid(0);
                        } else if (name.contains("双元音")) {
                            phoneticSy.setPid(1);
                        } else if (name.contains("爆破音")) {
                            phoneticSy.setPid(2);
                        } else if (name.contains("摩擦音")) {
                            phoneticSy.setPid(3);
                        } else if (name.contains("破擦音")) {
                            phoneticSy.setPid(4);
                        } else if (name.contains("鼻音")) {
                            phoneticSy.setPid(5);
                        } else if (name.contains("舌侧音")) {
                            phoneticSy.setPid(7);
                        } else if (name.contains("半元音")) {
                            phoneticSy.setPid(8);
                        }


                        // The full Word is built from the same row and kept on the grid entry as
                        // pword, so a later click needs no network call.
                        Word word = new Word();
                        word.setBook_id(String.valueOf(myuser.m_CurBookid));
                        word.setUnit_id("13563");
                        word.setWord_id(String.valueOf(id));
                        word.setEn(en);
                        word.setZh(zh);
                        word.setPhonetic(phonetic);
                        word.setVideo(video);
                        word.videourl = videourl;
                        word.audio0url = audio_0url;
                        word.setAudio_0(audio_0);
                        word.audio2url = audio_2url;
                        word.setAudio_2(audio_2);
                        word.setVideo_brush(video_brush);
                        word.videobrushurl = video_brushurl;

                        List<Word.ExamplesBean> examplesBeans = new ArrayList<>();
                        // Examples are parsed only when both the text and the audio list are
                        // longer than 3 characters.
                        if (example.length() > 3 && exampleaudio.length() > 3) {
                            // Text lines are split on CRLF. Audio names and audio URLs are
                            // "##"-separated lists that line up with those lines by index.
                            String[] strings = example.split("\r\n");
                            String[] audios = exampleaudio.split("##");
                            String[] audiourls = exampleaudiourl.split("##");
                            for (int i = 0; i < strings.length; i++) {
                                Word.ExamplesBean examplesBean = new Word.ExamplesBean();
                                // A line reading "cat##mao" gives en "cat" and zh "mao". A line
                                // without "##", or one that starts with it, keeps the whole line
                                // as en.
                                int indexof = strings[i].indexOf("##");
                                if (indexof > 0) {
                                    examplesBean.setEn(strings[i].substring(0, indexof));
                                    examplesBean.setZh(strings[i].substring(indexof + 2));
                                } else {
                                    examplesBean.setEn(strings[i]);
                                }
                                // When there are fewer audio entries than text lines, the extra
                                // lines keep no audio instead of throwing.
                                if (i < audios.length) {
                                    examplesBean.setAudio(audios[i]);
                                }
                                if (i < audiourls.length) {
                                    examplesBean.audiourl = audiourls[i];
                                }
                                examplesBeans.add(examplesBean);
                            }
                        }
                        word.setExamples(examplesBeans);
                        phoneticSy.pword = word;
                        phoneticSyArrayList.add(phoneticSy);
                    }
                }
                // Selects the first symbol and shows its inline word at once. An empty list leaves
                // the screen as it was.
                if (phoneticSyArrayList.size() > 0) {
                    nowpsy_index = 0;
                    gridViewAdapter = new GridViewAdapter(getActivity(), phoneticSyArrayList);
                    gridView.setAdapter(gridViewAdapter);
                    nowword = phoneticSyArrayList.get(nowpsy_index).pword;
                    init();
                }
                // The static DataSave list is replaced even when the new list is empty.
                DataSave.phoneticList = phoneticSyArrayList;

            } else if (msg.what == -3) {

                ToastMaker.showShortToast("获取音标错误");

            }
        }
    };


    /**
     * Fills every view from nowword and the grid entry at nowpsy_index, then starts the word's
     * main audio. Both must be set, because a null value throws here.
     */
    private void init() {
        cn_tv1.setText(phoneticSyArrayList.get(nowpsy_index).getName());
        // Strips slashes and square brackets, so "/æ/" or "[æ]" is shown as "æ".
        en_tv1.setText(nowword.getEn().replaceAll("/", "").replace("[", "").replace("]", ""));

        if (myuser.m_olduser) {
            // The phonetic field needs at least three '#'-separated parts, or the index [2]
            // throws. The parts are joined with two spaces each.
            String phoneticrt = nowword.getPhonetic().split("#")[0] + "  " + nowword.getPhonetic().split("#")[1] + "  " + nowword.getPhonetic().split("#")[2];
            // Expects exactly two @…$ pairs. Every offset is shifted left by the markers removed
            // in front of it. For "x@ab$#y#z@cd$" the joined text is "x@ab$  y  z@cd$", giving
            // spans 1–3 and 9–11 in "xab  y  zcd", which cover "ab" and "cd".
            int indexof13 = phoneticrt.indexOf("@");
            int last13 = phoneticrt.indexOf("$") - 1;
            int indexof23 = phoneticrt.lastIndexOf("@") - 2;
            int last23 = phoneticrt.lastIndexOf("$") - 3;
            // The markers are removed before the spans are applied, which is why the offsets above
            // are adjusted. A string without both markers gives negative offsets and setSpan
            // throws.
            String s = phoneticrt.replaceAll("@", "").replaceAll("\\$", "");
            emp_tv1.setText(s);
            SpannableString spannableString = new SpannableString(emp_tv1.getText().toString());
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#d83b36"));
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#d83b36"));
            spannableString.setSpan(colorSpan1, indexof13, last13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan2, indexof23, last23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            emp_tv1.setText(spannableString);
        } else {
            // In the server-list path the phonetic line arrives as HTML, so its markup sets the
            // emphasis instead of @…$ markers.
            emp_tv1.setText(Html.fromHtml(nowword.getPhonetic()));
        }


        // Clearing first stops meanings from the previous word from staying above the new ones.
        jq_ll.removeAllViews();
        if (myuser.m_olduser) {
            // Built-in path: meanings are '#'-separated, and each one gets a bullet before its
            // optional @…$ highlight is processed.
            String[] zcs = nowword.getZh().split("#");
            for (int i = 0; i < zcs.length; i++) {
                zcs[i] = "•" + zcs[i].trim();
                TextView textView = new TextView(getActivity());
                textView.setTextColor(Color.DKGRAY);
                textView.setText(zcs[i]);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(DisplayUtil.dip2px(getActivity(), 2), DisplayUtil.dip2px(getActivity(), 2),
                        DisplayUtil.dip2px(getActivity(), 2), DisplayUtil.dip2px(getActivity(), 2));
                textView.setLayoutParams(layoutParams1);

                // The offsets are taken after the bullet is added. "•@th$ink" has '@' at 1 and '$'
                // at 4, so the span is 1–3, which covers "th" in "•think".
                if (zcs[i].contains("@")) {
                    int indexof13 = zcs[i].indexOf("@");
                    int last13 = zcs[i].indexOf("$") - 1;
                    zcs[i] = zcs[i].replaceAll("@", "").replaceAll("\\$", "");
                    textView.setText(zcs[i]);
                    SpannableString spannableString = new SpannableString(textView.getText().toString());
                    ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#d83b36"));
                    spannableString.setSpan(colorSpan1, indexof13, last13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableString);
                }

                jq_ll.addView(textView);
            }
        } else {
            // Server path: meanings are CRLF-separated HTML lines, each shown with a bullet.
            String[] zcs = nowword.getZh().split("\r\n");
            for (String zc : zcs
                    ) {
                TextView textView = new TextView(getActivity());
                textView.setTextColor(Color.DKGRAY);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(DisplayUtil.dip2px(getActivity(), 2), DisplayUtil.dip2px(getActivity(), 2),
                        DisplayUtil.dip2px(getActivity(), 2), DisplayUtil.dip2px(getActivity(), 2));
                textView.setLayoutParams(layoutParams1);
                textView.setText(Html.fromHtml("•" + zc));
                jq_ll.addView(textView);
            }
        }


        // The video button appears only when the word names a video. The video is loaded here but
        // plays only from bt1.
        if (!TextUtils.isEmpty(nowword.getVideo())) {
            bt1.setVisibility(View.VISIBLE);
            if (myuser.m_olduser)
                videoView.setVideoPath("http://media.example/upload/word/mp4/" + nowword.getVideo());
            else {

                // The server-given URL gets a filename parameter appended and is passed through
                // the application's proxy, and the address it returns is what gets played. The
                // same pattern is used for every audio below.
                String media = MyApplication.getProxy().getProxyUrl(nowword.videourl + "&filename=" + nowword.getVideo());
                videoView.setVideoPath(media);
            }
            videoView.setVisibility(View.VISIBLE);
            // When the video ends the replay button bt5 appears; bt5 hides itself again when
            // pressed.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    bt5.setVisibility(View.VISIBLE);
                }
            });
        } else {
            bt1.setVisibility(View.GONE);
        }

        // Plays the main audio automatically each time a word is shown, with no icon to update.
        if (myuser.m_olduser)
            playAudio("http://media.example/upload/word/mp3/" + nowword.getAudio_0(), null);
        else {
            String media = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
            playAudio(media, null);
        }
    }


    @Override
    protected void setListener() {
        super.setListener();
        en_l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first word arrives there is nothing to play or open.
                if (nowword == null) return;
                if (myuser.m_olduser)
                    playAudio("http://media.example/upload/word/mp3/" + nowword.getAudio_0(), null);
                else {
                    String media = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                    playAudio(media, null);
                }
            }
        });
        // The icon and the phonetic text both play the second audio clip, and both flip the icon
        // while it plays.
        emp_iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nowword == null) return;
                if (myuser.m_olduser)
                    playAudio("http://media.example/upload/word/google/" + nowword.getAudio_2(), emp_iv1);
                else {
                    String media = MyApplication.getProxy().getProxyUrl(nowword.audio2url + "&filename=" + nowword.getAudio_2());
                    playAudio(media, emp_iv1);
                }
            }
        });

        emp_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nowword == null) return;
                if (myuser.m_olduser)
                    playAudio("http://media.example/upload/word/google/" + nowword.getAudio_2(), emp_iv1);
                else {
                    String media = MyApplication.getProxy().getProxyUrl(nowword.audio2url + "&filename=" + nowword.getAudio_2());
                    playAudio(media, emp_iv1);
                }
            }
        });

        // Shows the video container and starts playback of the path loaded by init().
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                video_ll.setVisibility(View.VISIBLE);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                    }
                });


                videoView.start();
            }
        });

        // Passes the current word through the static DataSave.nowword before the reading screen
        // opens. The null check keeps that screen from receiving a word that is still loading.
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nowword == null) return;
                DataSave.nowword = nowword;
                Intent intent2 = new Intent(getActivity(), DoReadMainActivity.class);
                startActivity(intent2);

            }
        });

        // Same handoff as bt2, but opens the follow-along screen.
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nowword == null) return;
                DataSave.nowword = nowword;
                Intent intent1 = new Intent(getActivity(), DoFollowMainActivity.class);
                startActivity(intent1);

            }
        });

        // Hides the video and pauses it, so bt1 resumes from the same point.
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                video_ll.setVisibility(View.GONE);
                videoView.pause();
            }
        });

        // Restarts the finished video from the beginning.
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.seekTo(0);
                videoView.start();
                bt5.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player's native resources and clears the field, so no clip can start after
        // the fragment is gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays url through the single shared player and swaps the given icon while it plays. Passing
     * null for imageView plays without any icon change.
     */
    private void playAudio(String url, ImageView imageView) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(url);
                // Preparation runs in the background and onPrepared starts playback. The listeners
                // are attached right after this call, before any callback can be delivered, since
                // callbacks arrive through the looper.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (imageView != null)
                            imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (imageView != null)
                            imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                // Returning false makes MediaPlayer call the completion listener after an error,
                // so the icon is still reset when a clip fails.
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
                // reset() returns the player to its idle state, which setDataSource requires;
                // without it a second clip would throw. It also stops any clip that is still
                // playing.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (imageView != null)
                            imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (imageView != null)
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


    }


    /**
     * Binds each grid cell to one PhoneticSy and decides on tap whether to show that symbol or
     * open the payment screen.
     */
    private class GridViewAdapter extends SimpleBaseAdapter<PhoneticSy> {
        private final Context f_context;

        public GridViewAdapter(Context context, List<PhoneticSy> phoneticSyArrayList) {
            super(context, phoneticSyArrayList);
            f_context = context;


        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag holder;
            // Standard holder pattern: a new cell is inflated once and its two views are cached in
            // the tag for reuse.
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.domain_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll);
                holder = new TextViewTag(textView, linearLayout);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag) convertView.getTag();
            }
            final PhoneticSy be = datas.get(position);

            // Cells from position 5 on are greyed unless the book status is "1" or m_checkstatus
            // is set. The click rule below uses the same test.
            if (!SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") && position >= 5 && !myuser.m_checkstatus)
                holder.textView.setTextColor(getResources().getColor(R.color.light_gray));
            else
                holder.textView.setTextColor(getResources().getColor(R.color.black));

            holder.textView.setText(be.getEn());
            // The selected cell gets a solid colour; every other cell gets the selector drawable
            // back, which clears a recycled highlight.
            if (position == nowpsy_index)

                holder.ll.setBackgroundColor(Color.parseColor("#87bb87"));

            else
                holder.ll.setBackground(ContextCompat.getDrawable(f_context, R.drawable.book_detail_selector));

            // The listener is set again on every bind because it captures this position and this
            // item, and recycled cells would otherwise act on their old data.
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions 0 to 4 are always open; later ones need book status "1" or
                    // m_checkstatus.
                    if (SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") || position < 5 || myuser.m_checkstatus) {

                        if (myuser.m_olduser) {
                            // A tap on the already-selected symbol just replays its audio and
                            // fetches nothing.
                            if (nowpsy_index == position) {
                                if (nowword != null) {
                                    playAudio("http://media.example/upload/word/mp3/" + nowword.getAudio_0(), null);
                                }
                            } else {
                                // The highlight moves at once and the old word is dropped. The new
                                // word and the text come only when the what == 3 reply reaches init().
                                nowpsy_index = position;
                                nowword = null;
                                gridViewAdapter.notifyDataSetChanged();
                                AsyncHttpPost.getInstance(wordHandler).word(SharedUtils.getUserId(MyApplication.getInstance()), "76", be.getId() + "");


                            }

                        } else {
                            // Server path: the word is already held in pword, so the switch
                            // happens at once without a request.
                            nowpsy_index = position;
                            gridViewAdapter.notifyDataSetChanged();
                            nowword = phoneticSyArrayList.get(nowpsy_index).pword;
                            init();
                        }
                    } else {
                        // A locked symbol opens the payment screen and the selection stays as it
                        // was.
                        Intent intent = new Intent(getActivity(), PayDemoActivity.class);
                        startActivity(intent);
                    }

                }
            });


            return convertView;
        }

        /**
         * The position doubles as the item id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Holds the two views of a grid cell so getView need not call findViewById again for a
     * recycled cell.
     */
    private static class TextViewTag {

        public TextView textView;
        public LinearLayout ll;

        public TextViewTag(TextView tv, LinearLayout linearLayout) {
            this.textView = tv;
            this.ll = linearLayout;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Audio and video are paused when the fragment is hidden. Nothing resumes them when it is
        // shown again.
        if (hidden) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();

            }
            if (videoView != null) {
                videoView.pause();
            }

        }
    }
}
