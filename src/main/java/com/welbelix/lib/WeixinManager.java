package com.welbelix.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welbelix.libgif.BitmapUtil;

import java.io.ByteArrayOutputStream;

/** Sends made GIFs to WeChat through its SDK. */
public class WeixinManager {
	/** Placeholder: the app id that WeChat's open platform gives the app. */
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final int THUMB_LIMIT = 32 * 1024;
	private static final WeixinManager INSTANCE = new WeixinManager();
	private IWXAPI api;
	private Context context;

	public static WeixinManager sharedManager() {
		return INSTANCE;
	}

	public void regWeixin(Activity activity) {
		context = activity.getApplicationContext();
		api = WXAPIFactory.createWXAPI(activity, APP_ID, false);
		api.registerApp(APP_ID);
	}

	/** Sends the GIF at path as an emoji to a chat, or to Moments when timeline is true. */
	public boolean sendEmotionToWeixin(boolean timeline, String path) {
		boolean installed;
		try {
			installed = api != null && api.isWXAppInstalled();
		} catch (RuntimeException e) {
			installed = false;
		}
		if (!installed) {
			toast("没有安装微信");
			return false;
		}
		WXMediaMessage msg = new WXMediaMessage(new WXEmojiObject(path));
		msg.thumbData = thumbData(path);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "emoji" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		boolean sent = api.sendReq(req);
		if (!sent) toast("发送失败");
		return sent;
	}

	/** A JPEG of the GIF's first frame under WeChat's 32 KB limit, or null. */
	private static byte[] thumbData(String path) {
		Bitmap bmp = BitmapUtil.scaleImage(path, 120);
		for (int quality = 85; bmp != null && quality > 0; quality -= 20) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() < THUMB_LIMIT) return out.toByteArray();
		}
		return null;
	}

	private void toast(String text) {
		if (context != null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
