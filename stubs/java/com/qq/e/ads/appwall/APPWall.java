// Stand-in for the GDT ad SDK (com.qq.e.ads): the app wall, which shows nothing.
package com.qq.e.ads.appwall;

import android.app.Activity;

public class APPWall {
	public APPWall(Activity activity, String appId, String posId) {
	}

	public void doShowAppWall() {
	}
}
