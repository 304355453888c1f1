package com.mm.android.avplaysdk;

/**
 * The handle that AVPlaySDK hands out and takes back; every handle is an AVPlayer.
 */
public interface IPlayHandle {
}
