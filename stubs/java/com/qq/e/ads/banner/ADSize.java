// Stand-in for the GDT ad SDK (com.qq.e.ads): the banner size.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
