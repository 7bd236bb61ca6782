/*
 * Bean for an order answer with its trade number and pay info, filled by fastjson through the
 * setters.
 */
package com.calsatro.phonetic.alipay;

/** An answer of the back end, read and written by fastjson. */
public class PayMian {
    private String out_trade_no;
    private String payInfo;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(String payInfo) {
        this.payInfo = payInfo;
    }
}
