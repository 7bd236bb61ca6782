/*
 * Bean holding the rate of a speech score.
 */
package com.calsatro.phonetic.entity;

/** An answer of the back end, read and written by fastjson. */
public class Stt {
    private double rate;

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }
}
