/*
 * A plain stand-in of the WeChat SDK's WXMediaMessage: the message a share sends.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String description;
	public IMediaObject mediaObject;
}
