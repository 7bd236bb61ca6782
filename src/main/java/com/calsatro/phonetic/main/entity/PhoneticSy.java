/*
 * A plain bean with string id, en and name and an int pid. Its public pword field stays null
 * unless a caller assigns it.
 */
package com.calsatro.phonetic.main.entity;

/** A phonetic symbol of the grid; pword is its word when the list came with words. */
public class PhoneticSy {
    private String id;
    private String en;
    private String name;
    private int pid;
    public com.calsatro.phonetic.entity.Word pword;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
