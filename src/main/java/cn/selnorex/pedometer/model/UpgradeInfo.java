/*
 * Groups one firmware image's length bytes, check bytes and contents, keeping the arrays exactly
 * as passed.
 */
package cn.selnorex.pedometer.model;

/**
 * 一个固件映像: 长度信息, 校验信息和内容
 */
public class UpgradeInfo {
	public byte[] binLength;
	public byte[] crcCheck;
	public byte[] binContents;

	public UpgradeInfo(byte[] binLength, byte[] crcCheck, byte[] binContents) {
		this.binLength = binLength;
		this.crcCheck = crcCheck;
		this.binContents = binContents;
	}
}
