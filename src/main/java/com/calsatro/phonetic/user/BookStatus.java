/*
 * Holds one flag, false until set or read as true.
 */
package com.calsatro.phonetic.user;

/** An answer of the back end, read and written by fastjson. */
public class BookStatus {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
