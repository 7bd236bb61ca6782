/* Stand-in for the WeChat SDK (WeChat is not installed here): see the README. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
