/*
 * Holds two strings, info and photo, each null until set or filled from JSON.
 */
package com.calsatro.phonetic.user;

/** An answer of the back end, read and written by fastjson. */
public class AppShare {
    private String info;
    private String photo;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
