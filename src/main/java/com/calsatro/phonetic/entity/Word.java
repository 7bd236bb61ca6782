/*
 * Bean for one word, filled by fastjson from the word call of AsyncHttpPost and kept for other
 * screens in DataSave.nowword. The private fields come in through setters under the answer's key
 * names. The public *url fields have no accessors and stay null unless the answer has keys of
 * those names or they are assigned later. Nested beans hold the example sentences and the
 * exercises.
 */
package com.calsatro.phonetic.entity;

import java.util.List;

/** A word of the study screens: its text, media, examples and exercises. */
public class Word {
    /**
     * Ids are held as strings, so any numeric use parses them first.
     */
    private String book_id;
    private String unit_id;
    private String word_id;
    private String en;
    private String zh;
    private String phonetic;
    private String video;
    /**
     * Two separate audio fields, bound through getAudio_0 and getAudio_2 to the keys audio_0 and
     * audio_2.
     */
    private String audio_0;
    private String audio_2;
    private String video_brush;
    /**
     * Null when the answer has no examples key; callers check before iterating.
     */
    private List<ExamplesBean> examples;
    /**
     * Likewise null when there are no exercises.
     */
    private List<ExercisesBean> exercises;
    /**
     * Public and without accessors: read and written directly, apart from the getters and setters
     * above.
     */
    public String videourl;
    public String audio0url;
    public String audio2url;
    public String videobrushurl;

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getWord_id() {
        return word_id;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getAudio_0() {
        return audio_0;
    }

    public void setAudio_0(String audio_0) {
        this.audio_0 = audio_0;
    }

    public String getAudio_2() {
        return audio_2;
    }

    public void setAudio_2(String audio_2) {
        this.audio_2 = audio_2;
    }

    public String getVideo_brush() {
        return video_brush;
    }

    public void setVideo_brush(String video_brush) {
        this.video_brush = video_brush;
    }

    public List<ExamplesBean> getExamples() {
        return examples;
    }

    public void setExamples(List<ExamplesBean> examples) {
        this.examples = examples;
    }

    public List<ExercisesBean> getExercises() {
        return exercises;
    }

    public void setExercises(List<ExercisesBean> exercises) {
        this.exercises = exercises;
    }

    /**
     * One example sentence with its English, Chinese and audio; audiourl is public and has no
     * accessor.
     */
    public static class ExamplesBean {
        private String en;
        private String zh;
        private String audio;
        public String audiourl;

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public String getZh() {
            return zh;
        }

        public void setZh(String zh) {
            this.zh = zh;
        }

        public String getAudio() {
            return audio;
        }

        public void setAudio(String audio) {
            this.audio = audio;
        }
    }

    /**
     * One exercise of a word. items and answer are single strings, so any list inside them is
     * split by the reader.
     */
    public static class ExercisesBean {
        private String id;
        private String word_id;
        private String type;
        private String question;
        private String items;
        private String answer;
        private String media;
        /**
         * Integer rather than int, so a missing score is null, not zero; unboxing it into an int
         * throws NullPointerException.
         */
        private Integer score;
        private String audio_path;
        /**
         * Exposed through getIf_submited rather than an is-getter; fastjson still maps it to the
         * key if_submited, and a missing key leaves false.
         */
        private boolean if_submited;
        public String mediaurl;
        public String note;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getWord_id() {
            return word_id;
        }

        public void setWord_id(String word_id) {
            this.word_id = word_id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getItems() {
            return items;
        }

        public void setItems(String items) {
            this.items = items;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public String getMedia() {
            return media;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public Integer getScore() {
            return score;
        }

        public void setScore(Integer score) {
            this.score = score;
        }

        public String getAudio_path() {
            return audio_path;
        }

        public void setAudio_path(String audio_path) {
            this.audio_path = audio_path;
        }

        public boolean getIf_submited() {
            return if_submited;
        }

        public void setIf_submited(boolean if_submited) {
            this.if_submited = if_submited;
        }
    }
}
