/*
 * How the native player reports video and audio details, decoded audio, lost frames, list size and
 * play time back to Java.
 */
package com.mm.android.avplaysdk.render;

/**
 * Callbacks from the native player, given to it with DHPlayer.setRenderListener.
 */
public interface IRenderListener {
	// nInfoType 0: frame info; 2: a stream that can't be played
	public void onVideoInfo(int nInfoType, int nFrameRate, int nWidth, int nHeight, int nTime);
	
	public void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond);
	
	public void onAudioData(byte[] audioData, int nOffset, int nDataLen);
	
	public void onLostFrame();
	
	public void onListInfo(int nListSize);
	
	public void onPlayPosition(int nCurTime);
}
