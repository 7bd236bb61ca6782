/*
 * Holds one choice as two strings and two flags. Both flags start false and change only through
 * their setters.
 */
package com.calsatro.phonetic.main.entity;

/** One choice of a multiple-choice exercise. */
public class OptionObj {
    private String qus;
    private String ans;
    private boolean if_answer;
    private boolean if_selected;

    public String getQus() {
        return qus;
    }

    public void setQus(String qus) {
        this.qus = qus;
    }

    public String getAns() {
        return ans;
    }

    public void setAns(String ans) {
        this.ans = ans;
    }

    public boolean isIf_answer() {
        return if_answer;
    }

    public void setIf_answer(boolean if_answer) {
        this.if_answer = if_answer;
    }

    public boolean isIf_selected() {
        return if_selected;
    }

    public void setIf_selected(boolean if_selected) {
        this.if_selected = if_selected;
    }
}
