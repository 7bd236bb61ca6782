/*
 * Three private strings have accessors; photourl and opentype are public fields with none.
 * opentype is 0 and photourl is null until set.
 */
package com.calsatro.phonetic.user;

/** An answer of the back end, read and written by fastjson. */
public class Ads {
    private String photo;
    private String link;
    private String info;
    public String photourl;
    public int opentype;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
