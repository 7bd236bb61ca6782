/* Stand-in for the WeChat SDK (WeChat is a host app not rebuilt here): see the README. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /** 0 is success. */
    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();
}
