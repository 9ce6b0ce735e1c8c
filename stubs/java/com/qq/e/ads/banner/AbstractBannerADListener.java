// Stand-in for the GDT ad SDK (com.qq.e.ads): what a banner tells its listener.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
	public abstract void onNoAD(int errorCode);

	public void onADReceiv() {
	}
}
