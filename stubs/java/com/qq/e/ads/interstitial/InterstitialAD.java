// Stand-in for the GDT ad SDK (com.qq.e.ads): an interstitial ad that never has an ad; a load
// answers "no ad" through the listener, and the show calls do nothing.
package com.qq.e.ads.interstitial;

import android.app.Activity;

public class InterstitialAD {
	private AbstractInterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String posId) {
	}

	public void setADListener(AbstractInterstitialADListener l) {
		listener = l;
	}

	public void loadAD() {
		if (listener != null)
			listener.onNoAD(501);
	}

	public void show() {
	}

	public void showAsPopupWindow() {
	}
}
