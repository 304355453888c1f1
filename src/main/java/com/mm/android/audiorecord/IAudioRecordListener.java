/*
 * Receives each raw PCM chunk that SoundRecord reads, on its recording thread.
 */
package com.mm.android.audiorecord;

public interface IAudioRecordListener {
	// 采集到的一块PCM数据
	public void onAudioRecord(byte[] audioBuf, int nOffset, int nLength);
}
