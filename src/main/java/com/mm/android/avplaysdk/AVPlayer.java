/*
 * Wraps one native stream-player handle, paces video drawing with a java.util.Timer, and routes
 * native render callbacks to an audio renderer and an IPlayListener. The expected order is startup
 * once, open to create the handle, play to attach view and listener, then stop and close. The
 * timer fires at the effective frame rate and asks the view to render only in PS_PLAY, so pausing
 * just changes the status. Frame-rate reports from onVideoInfo and speed steps from setPlaySpeed
 * both rebuild the timer through changePlaySpeed.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AVPlayer implements IPlayHandle, IRenderListener {
	// 引擎的门限值
	protected int ENGINE_MIN_THRESHOLD = 5000;
	
	/**
	 * Native handle from createPlayer; 0 means no player is open, and play, stop, openAudio and
	 * decodeOneVideoFrame refuse to work while it is 0.
	 */
	protected long m_nativePlayer = 0;
	
	private Timer m_timer = null;
	private RenderTimerTask m_task = null;
	
	private IPlayView m_playView = null;
	protected IPlayListener m_playListener = null;
	
	enum PLAY_STATUS {
		PS_INIT, PS_PLAY, PS_PAUSE, PS_STOP
	};
	private PLAY_STATUS m_ePlayStatus = PLAY_STATUS.PS_INIT;
	
	/**
	 * Source rate in fps, kept at 25 until onVideoInfo reports a different nonzero rate.
	 */
	private int m_nFrameRate = 25;
	/**
	 * Last size passed to the listener; starting at 0 means the first nonzero report fires
	 * onSolutionChanged.
	 */
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	/**
	 * Speed step: 0 is normal speed, a positive step multiplies the frame rate and a negative one
	 * divides it.
	 */
	private int m_nSpeed = 0;
	
	private AudioRender m_audioRender = null;
	
	/**
	 * Maps the native init result onto AVPlaySDK codes; any code other than the three known ones
	 * becomes AVPLAY_ERROR.
	 */
	public static final int startup(String strAppPath) {
		int nInitRetValue = DHPlayer.startup(strAppPath);
		int nRetValue = 0;
		if (nInitRetValue == DHPlayer.INIT_ERR_OK) {
			nRetValue = AVPlaySDK.AVPLAY_OK;
		} else if (DHPlayer.INIT_ERR_DECODER == nInitRetValue) {
			nRetValue = AVPlaySDK.AVPLAY_DECODER_INIT_FAILED;
		} else if (DHPlayer.INIT_ERR_PLAYBACK == nInitRetValue) {
			nRetValue = AVPlaySDK.AVPLAY_PLAYBACK_INIT_FAILED;
		} else {
			nRetValue = AVPlaySDK.AVPLAY_ERROR;
		}
		
		return nRetValue;
	}
	
	public static final boolean cleanup() {
		return DHPlayer.cleanup();
	}
	
	class RenderTimerTask extends TimerTask {
		public void run() {
			// 没有显示控件时（如纯音频播放）不渲染
			if (m_ePlayStatus == PLAY_STATUS.PS_PLAY && m_playView != null) {
				m_playView.render();
			}
		}
	}

	public boolean open(int nDelayTime, boolean bPureAudio) {
		m_nativePlayer = DHPlayer.createPlayer(DHPlayer.PARSE_MODE_STREAM, nDelayTime, bPureAudio);
		// A 0 handle means the native player could not be created; the status is left unchanged.
		if (0L == m_nativePlayer) {
			return false;
		}
		
		changePlayStatus(PLAY_STATUS.PS_INIT);
		return true;
	}

	public void close() {
		if (0 != m_nativePlayer) {
			DHPlayer.destroyPlayer(m_nativePlayer);
			m_nativePlayer = 0;
			changePlayStatus(PLAY_STATUS.PS_INIT);
		}
	}

	public boolean play(IPlayView playView, IPlayListener playListener) {
		if (0 == m_nativePlayer) {
			return false;
		}
		
		m_playView = playView;
		m_playListener = playListener;
		
		DHPlayer.setRenderListener(m_nativePlayer, this);
		
		boolean bRetValue = DHPlayer.play(m_nativePlayer, 1000);
		// The view is still started below when native play fails, but the status stays out of
		// PS_PLAY, so the timer task draws nothing.
		if (bRetValue) {
			changePlayStatus(PLAY_STATUS.PS_PLAY);
		}
		
		if (m_playView != null) {
			m_playView.setPlayer(this);
			m_playView.start();
			
			changePlaySpeed(m_nFrameRate);
		}
		
		return bRetValue;
	}

	public boolean stop() {
		if (0 == m_nativePlayer) {
			return false;
		}
		
		if (m_playView != null) {
			m_playView.stop();
			m_playView.render();
		}
		
		// 删除定时器
		// Video info or a speed change makes the timer even with no view.
		if (m_task != null) {
			m_task.cancel();
			m_task = null;
		}
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		
		DHPlayer.stop(m_nativePlayer);
		changePlayStatus(PLAY_STATUS.PS_STOP);
		
		return true;
	}

	/**
	 * Base versions that do nothing; the class is abstract, so subclasses can override them.
	 */
	public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
		return false;
	}

	public boolean setPlayPos(int nPlayTime) {
		return true;
	}

	public boolean pause(boolean bPause) {
		// The timer keeps firing while paused; the task simply skips rendering outside PS_PLAY.
		PLAY_STATUS ePlayStatus = bPause ? PLAY_STATUS.PS_PAUSE : PLAY_STATUS.PS_PLAY;
		changePlayStatus(ePlayStatus);
		return true;
	}

	public boolean setPlaySpeed(int nMultiSpeed) {
		// From step 0, a call with 1 gives 2, so the timer runs at 25 * 2 = 50 fps (20 ms); a call
		// with -1 gives -2, so 25 / 2 = 12 fps (83 ms). Other values leave the step alone but
		// still restart the timer.
		switch (nMultiSpeed) {
		case -1:
			m_nSpeed -= 2;
			break;
		case 0:
			m_nSpeed = 0;
			break;
		case 1:
			m_nSpeed += 2;
			break;
		default:
			break;
		}
		
		changePlaySpeed(m_nFrameRate);
		
		return true;
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		if (m_playView == null) {
			return false;
		}

		return m_playView.snapPicture(strFileName, nQuality);
	}
	
	public boolean openAudio() {
		if (0L == m_nativePlayer) {
			return false;
		}
		
		return DHPlayer.playSound(m_nativePlayer);
	}
	
	/**
	 * The AudioRender is created only in onAudioInfo, so this method and the volume methods fail
	 * or return -1 until that callback has run.
	 */
	public boolean closeAudio() {
		if (m_audioRender == null) {
			return false;
		}

		// The Java renderer is stopped before the native sound; the first failure returns false
		// and skips the remaining steps.
		if (!m_audioRender.stopSound()) {
			return false;
		}
		
		if (!DHPlayer.stopSound(m_nativePlayer)) {
			return false;
		}

		return true;
	}
	
	public short getAudioVolume() {
		if (m_audioRender == null) {
			return -1;
		}

		return m_audioRender.getVolume();
	}

	public boolean setAudioVolume(short nVolume) {
		if (m_audioRender == null) {
			return false;
		}

		return m_audioRender.setVolume(nVolume);
	}

	public void onVideoInfo(int nInfoType, int nFrameRate, int nWidth, int nHeight, int nTime) {
		// Type 0 goes to updateFrame, type 2 reaches the listener as an unsupported stream, and
		// all other types are ignored.
		switch (nInfoType) {
		case 0: {
			updateFrame(nFrameRate, nWidth, nHeight);
			break;
		}
		case 2:
			if (m_playListener != null) {
				m_playListener.onNotSupportStream(this);
			}
			break;
		default:
			break;
		}
	}

	public void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond) {
		System.out.println("nChannels = " + nChannels + ", nBitsPerSample = " + nBitsPerSample + ", nSamplesPerSecond = " + nSamplesPerSecond);
		if (m_audioRender == null) {
			m_audioRender = new AudioRender();
			if (m_audioRender == null) {
				return ;
			}
		}
		
		// Stopping first lets each new format report reopen output with the new channel, bit and
		// sample-rate values.
		m_audioRender.stopSound();
		m_audioRender.playSound(nChannels, nBitsPerSample, nSamplesPerSecond);
	}

	public void onAudioData(byte[] audioData, int nOffset, int nDataLen) {
		if (m_audioRender != null) {
			m_audioRender.inputData(audioData, nOffset, nDataLen);
		}
	}
	
	public void onLostFrame() {
		if (m_playListener != null) {
			m_playListener.onLostFrame(this);
		}
	}
	
	public void onListInfo(int nListSize) {
		
	}
	
	public void onPlayPosition(int nCurTime) {
		if (m_playListener != null) {
			m_playListener.onPlayPosition(this, 0, 0, nCurTime);
		}
	}

	/**
	 * 设置当前类的播放状态
	 */
	private void changePlayStatus(PLAY_STATUS ePlayStatus) {
		synchronized (m_ePlayStatus) {
			this.m_ePlayStatus = ePlayStatus;
		}
	}
	
	public long getNativePlayer() {
		return this.m_nativePlayer;
	}
	
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so both the task and the timer are
	 * replaced. The period is 1000 / fps, for example 25 fps gives 40 ms; slowing never goes below
	 * 1 fps.
	 */
	private synchronized void changePlaySpeed(int nFrameRate) {
		if (m_task != null) {
			m_task.cancel();
		}
		if (m_timer != null) {
			m_timer.cancel();
		}
		
		m_task = new RenderTimerTask();
		m_timer = new Timer();
		
		int nCurFrameRate = 0;
		if (m_nSpeed < 0) {
			// Integer division: 25 fps at step -2 gives 12, and at step -30 gives 0, which max
			// raises to 1, so the period becomes 1000 ms rather than a division by zero.
			nCurFrameRate = Math.max(1, nFrameRate / -m_nSpeed);
		} else if (m_nSpeed > 0) {
			nCurFrameRate = nFrameRate * m_nSpeed;
		} else {
			nCurFrameRate = nFrameRate;
		}
		// A delay of 0 renders the first tick at once; fixed-rate scheduling catches up on late
		// ticks instead of drifting.
		m_timer.scheduleAtFixedRate(m_task, 0, 1000 /nCurFrameRate);
	}

	public int decodeOneVideoFrame(byte[] rgbData, int[] dataInfo, boolean bDecode) {
		if (m_nativePlayer != 0L) {
			return DHPlayer.decodeOneVideoFrame(m_nativePlayer, rgbData, dataInfo, bDecode);
		}
		
		return -1;
	}
	
	public void enableRender(boolean bRender) {
		if (m_playView != null) {
			m_playView.enableRender(bRender);
		}
	}
	
	private void updateFrame(int nFrameRate, int nWidth, int nHeight) {
		// An exception while rebuilding the timer is printed, so the resolution check below still
		// runs.
		try {
			// A rate of 0 is ignored so the timer period is never computed from it, and an
			// unchanged rate avoids rebuilding the timer.
			if (nFrameRate != m_nFrameRate && nFrameRate != 0) {
				m_nFrameRate = nFrameRate;
				
				changePlaySpeed(m_nFrameRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// For example, going from 0x0 to 1280x720 fires the listener once, and a repeated 1280x720
		// report does not fire it again.
		if (nWidth != m_nWidth || nHeight != m_nHeight) {
			if (m_playListener != null) {
				m_playListener.onSolutionChanged(this, nWidth, nHeight);
			}
			m_nWidth = nWidth;
			m_nHeight = nHeight;
		}
	}
}
