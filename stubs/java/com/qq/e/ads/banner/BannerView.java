// Stand-in for the GDT ad SDK (com.qq.e.ads): a banner view that never has an ad; a load answers
// "no ad" through the listener and nothing is shown.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	private AbstractBannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
	}

	public void setADListener(AbstractBannerADListener l) {
		listener = l;
	}

	public void loadAD() {
		if (listener != null)
			listener.onNoAD(501);
	}
}
