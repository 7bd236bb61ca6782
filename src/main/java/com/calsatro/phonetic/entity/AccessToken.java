/*
 * Bean holding the openid from an answer, filled by fastjson.
 */
package com.calsatro.phonetic.entity;

/** An answer of the back end, read and written by fastjson. */
public class AccessToken {
    private String openid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
