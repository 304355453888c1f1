/*
 * Live-mode player. inputData succeeds only when the native call returns 0, and nothing is
 * buffered on the Java side.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a live stream: the caller's data goes straight into the native player's frame list.
 */
public class AVRealTimePlayer extends AVPlayer {
	
	public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER fileHead) {
	}
	
	@Override
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
		return 0 == DHPlayer.inputData(m_nativePlayer, streamData, nOffset, nDataLen);
	}
}
