package com.mm.android.avplaysdk;

/**
 * AVPlayer ignores the returned ints. It passes 0 for the start and end times, which AVFilePlayer
 * fills in from the file.
 */
public interface IPlayListener {
	// 播放过程中收到了不支持的码流
	public int onNotSupportStream(IPlayHandle playHandle);
	// 播放过程中，码流发生了丢弃
	public int onLostFrame(IPlayHandle playHandle);
	// 播放的时候，分辨率发生了变化
	public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight);
	// 播放的时候，当前播放时间
	public int onPlayPosition(IPlayHandle playHandle, int nStartTime, int nEndTime, int nCurTime);
}
