/* Stand-in for the WeChat SDK (WeChat is a host app not rebuilt here): see the README. */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** The answer to a payment: type 5. */
public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
