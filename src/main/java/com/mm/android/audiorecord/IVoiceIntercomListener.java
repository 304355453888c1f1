/*
 * Receives each intercom packet, with the header and the encoded audio together.
 */
package com.mm.android.audiorecord;

public interface IVoiceIntercomListener {
	// 一包对讲数据：8字节头加音频数据
	public void onVoiceData(byte[] voiceData, int nOffset, int nLength);
}
