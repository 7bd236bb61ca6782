/*
 * Holds a server reply: text content, an error message and a binary buffer.
 */
package com.calsatro.phonetic.http;

/* 服务器返回的消息 */
public class HttpRetData {
	public String content = ""; //返回内容
	public String err_msg = ""; //错误信息
	public byte[] databuffer = null; //二进制数据(的缓存)
}
