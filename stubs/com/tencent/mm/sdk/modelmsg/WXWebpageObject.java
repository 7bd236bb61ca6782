/* Stand-in for the WeChat SDK (WeChat is a host app not rebuilt here): see the README. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
