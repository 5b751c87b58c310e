/*
 * Bean holding a single advert image address; the field name logourl matches the key in the
 * server's settings JSON.
 */
package com.dravonia.duobao.info;

/**
 * 广告图实体
 */
public class InfoAdvertisingImag {

	// 广告图地址
	private String logourl;

	public String getLogourl() {
		return logourl;
	}

	public void setLogourl(String logourl) {
		this.logourl = logourl;
	}

	@Override
	public String toString() {
		return "InfoAdvertisingImag [logourl=" + logourl + "]";
	}

}
