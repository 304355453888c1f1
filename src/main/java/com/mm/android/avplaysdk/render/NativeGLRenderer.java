/*
 * Forwards the GLSurfaceView surface and draw callbacks to the native player set with setPlayer,
 * and draws only while rendering is both started and enabled. onlyDecode keeps frames moving when
 * drawing is off, and snapPicture reads back the picture on show and saves it as a JPEG. Surface
 * callbacks that arrive before setPlayer are not replayed, so the player must be set before the
 * surface is created.
 */
package com.mm.android.avplaysdk.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of a BasicGLSurfaceView: the native player draws the next frame on the GL thread
 * while rendering is started.
 */
public class NativeGLRenderer implements GLSurfaceView.Renderer {
	private IViewListener m_viewListener = null;
	private AVPlayer m_avPlayer = null;
	
	/**
	 * Set by startRender, cleared by stopRender and clear. Drawing also needs m_bRender, which
	 * clear leaves as it is.
	 */
	private boolean m_bStart = false;
	private boolean m_bRender = true;
	
	public NativeGLRenderer(BasicGLSurfaceView glView) {
	}
	
	public void setViewListener(IViewListener viewListener) {
		m_viewListener = viewListener;
	}
	
	public void setPlayer(AVPlayer avPlayer) {
		m_avPlayer = avPlayer;
	}
	
	public void startRender() {
		m_bStart = true;
	}
	
	public void stopRender() {
		m_bStart = false;
	}
	
	public void enableRender(boolean bRender) {
		m_bRender = bRender;
	}
	
	public void clear() {
		m_bStart = false;
		// With the player gone, every later GL callback does nothing and every snapshot fails.
		m_avPlayer = null;
		m_viewListener = null;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (m_avPlayer != null) {
			DHPlayer.surfaceCreated(m_avPlayer.getNativePlayer());
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
		if (m_avPlayer != null) {
			DHPlayer.surfaceChanged(m_avPlayer.getNativePlayer(), nWidth, nHeight);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (m_bStart && m_bRender && m_avPlayer != null) {
			DHPlayer.renderOneFrame(m_avPlayer.getNativePlayer(), false);
		}
	}
	
	/**
	 * Decodes the next frame without drawing it, so playback goes on while rendering is off.
	 */
	public void onlyDecode() {
		if (m_avPlayer != null) {
			m_avPlayer.decodeOneVideoFrame(null, null, true);
		}
	}
	
	/**
	 * Writes the picture on show as a JPEG. The first call asks only for its size, the second
	 * copies its RGB565 bytes, which become the colours of the Bitmap.
	 */
	public boolean snapPicture(String strFileName, int nQuality) {
		int[] frameInfo = new int[2];
		int nDataLen = (m_avPlayer == null) ? -1 : m_avPlayer.decodeOneVideoFrame(null, frameInfo, false);
		// A missing player counts as -1, so a snapshot with no player fails the same way as one
		// with no frame yet.
		if (nDataLen <= 0) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		}
		
		byte[] rgbData = new byte[nDataLen];
		if (nDataLen != m_avPlayer.decodeOneVideoFrame(rgbData, frameInfo, false)) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		}
		
		// RGB565 pixels in the byte order that Bitmap.copyPixelsFromBuffer reads, low byte first
		int[] colors = new int[nDataLen / 2];
		for (int i = 0; i < colors.length; i++) {
			int nPixel = (rgbData[2 * i] & 0xFF) | ((rgbData[2 * i + 1] & 0xFF) << 8);
			// Each field is scaled to 0..255. For example, 0xF800, stored as bytes 0x00 0xF8,
			// gives red 31 * 255 / 31 = 255, green 0 and blue 0. frameInfo holds the width, then
			// the height, and createBitmap needs at least width times height colours.
			colors[i] = Color.rgb((nPixel >> 11) * 255 / 31, ((nPixel >> 5) & 0x3F) * 255 / 63, (nPixel & 0x1F) * 255 / 31);
		}
		Bitmap bitmap = Bitmap.createBitmap(colors, frameInfo[0], frameInfo[1], Bitmap.Config.ARGB_8888);
		try (FileOutputStream fileOutput = new FileOutputStream(strFileName)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, fileOutput);
		} catch (IOException e) {
			e.printStackTrace();
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		} finally {
			// The bitmap is recycled on every path, after compress has written or failed.
			bitmap.recycle();
		}
		
		return true;
	}
}
