/*
 * Holds one pay order as the back end returns it: the order number, the fields a pay request is
 * built from, and the server's sign. fastjson turns each getter and setter name into a property
 * name. That is why the underscored out_trade_no matches its JSON key as written.
 */
package com.calsatro.phonetic.wxapi;

/** An answer of the back end, read and written by fastjson. */
public class WxPay {
    private String out_trade_no;
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    /**
     * Being a long, it stays 0 when the answer carries no timestamp.
     */
    private long timestamp;
    /**
     * Kept as received; nothing here computes or checks it.
     */
    private String sign;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
