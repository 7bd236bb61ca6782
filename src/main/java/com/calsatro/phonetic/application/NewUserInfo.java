/*
 * Plain holder of the current user's ids, flags, apk details and trade number; the fields are
 * public and written directly.
 */
package com.calsatro.phonetic.application;

/** The signed-in user of this run, shared by every screen. */
public class NewUserInfo {
    /** User id from the server; 0 until one is stored. */
    public int m_ID;
    /**
     * The book in use; PayByQrcodeActivity puts it in the pay page address.
     */
    public int m_CurBookid;
    /** True for accounts of the old back end (stored WeChat user), false for device users. */
    public boolean m_olduser;
    /** The review flag: true unlocks everything and hides payment. */
    public boolean m_checkstatus;
    public int Logintimes;
    public int m_apkType;
    public String m_apkFilename = "";
    public String m_apkDetail = "";
    public String m_WXstate = "";
    public String m_CurTradeNo = "";

    public void changebookid(int bookid) {
        m_CurBookid = bookid;
    }
}
