// Stand-in for the GDT ad SDK (com.qq.e.ads): what an interstitial ad tells its listener.
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {
	public abstract void onNoAD(int errorCode);

	public void onADReceive() {
	}
}
