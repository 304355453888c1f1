/*
 * Static, so every handle and the audio recorder share one slot, which starts at AVPLAY_OK.
 */
package com.mm.android.avplaysdk;

/**
 * Keeps the last error code for AVPlaySDK.getLastError; each put replaces the one before.
 */
public class AVErrorCenter {
	private static int m_nLastError = AVPlaySDK.AVPLAY_OK;
	
	public static void put(int nErrorCode) {
		m_nLastError = nErrorCode;
	}
	
	public static int get() {
		return m_nLastError;
	}
}
