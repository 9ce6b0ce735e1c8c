/*
 * Builds an ad entry from one map of online.json's ads_android array, returning null unless ad_id,
 * ad_title, ad_url and ad_thumb are all present, so AddTextManager can skip incomplete entries.
 */
package com.welbelix.zhizuoqi;

import java.util.Map;

public class OnlineAdInfo {
	public String strID;
	public String strAdURL;
	public String strTitle;
	public String strThumbURL;
	
	public static OnlineAdInfo adInfoWithDic (Map<String, ?> dic) {
		OnlineAdInfo info = null;
		
		if (dic.containsKey("ad_id") && dic.containsKey("ad_title") && dic.containsKey("ad_url") && dic.containsKey("ad_thumb")) {
			info = new OnlineAdInfo();
			info.strID = (String)dic.get("ad_id");
			info.strTitle = (String)dic.get("ad_title");
			info.strAdURL = (String)dic.get("ad_url");
			info.strThumbURL = (String)dic.get("ad_thumb");
		}
		
		return info;
	}
}
