/*
 * Exposes the player as a set of static calls. Each call checks its arguments, records error codes
 * in AVErrorCenter, and forwards to the AVPlayer object behind an opaque IPlayHandle, or to the
 * VoiceIntercom singleton for recording. The handles from openStream and openFile are AVPlayer
 * subclasses, and every handle operation relies on casting back to AVPlayer. The expected order is
 * startup, open, play, stop, close and finally cleanup.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.audiorecord.VoiceIntercom;

public class AVPlaySDK {
	public enum SAMPLE_PERSEC {
		SAMPLE_PERSEC_8000,
		SAMPLE_PERSEC_16000
	}
	
	public enum BIT_PERSAMPLE {
		BIT_PERSAMPLE_8,
		BIT_PERSAMPLE_16
	}
	
	public enum CHANNEL {
		CHANNEL_MONO
	}
	
	public enum AUDIO_ENC_TYPE {
		AET_PCM8,
		AET_PCM16,
		AET_G711A,
		AET_G711U
	}
	
	/**
	 * Stream mode values; getAVPlayer uses them to pick the player class.
	 */
	public final static int AV_STREAM_MODE_REAL_TIME = 0;
	public final static int AV_STREAM_MODE_PLAY_BACK = 1;
	
	/**
	 * Error codes stored through AVErrorCenter and read back by getLastError.
	 */
	public final static int AVPLAY_OK = 0;
	public final static int AVPLAY_ERROR = -1;
	public final static int AVPLAY_SYSTEM_ERROR = -2;
	public final static int AVPLAY_INVALID_HANDLE = -3;
	public final static int AVPLAY_ILLEGAL_PARAM = -4;
	public final static int AVPLAY_RESOLUTION_UNSUPPORT = -5;
	public final static int AVPLAY_STREAM_UNSUPPORT = -6;
	public final static int AVPLAY_FILE_ERROR = -7;
	public final static int AVPLAY_NO_SDCARD = -8;
	public final static int AVPLAY_SNAP_FAILED = -9;
	public final static int AVPLAY_DECODER_INIT_FAILED = -10;
	public final static int AVPLAY_PLAYBACK_INIT_FAILED = -11;

	/**
	 * The delay that openFile passes to open.
	 */
	private final static int MAX_DELAY_TIME = 500;

	private final static String m_strSDKVersion = "1.00.0";
	
	public static final boolean startup(String strAppPath) {
		int nInitRetValue = AVPlayer.startup(strAppPath);
		// The init result is stored even when it is AVPLAY_OK, so getLastError reflects the most
		// recent startup.
		AVErrorCenter.put(nInitRetValue);
		if(AVPLAY_OK != nInitRetValue) {
			return false;
		}
		
		return true;
	}
	
	public static final boolean cleanup() {
		return AVPlayer.cleanup();
	}
	
	public static final String getSDKVersion() {
		return m_strSDKVersion;
	}
	
	public static final int getLastError() {
		return AVErrorCenter.get();		
	}
	
	public static final IPlayHandle openStream(AV_FILE_HEADER fileHead, int nDelayTime, int nType, boolean bPureAudio, IInputDataListener inputDataListener) {
		// Playback mode needs an input listener for its network data source; real-time mode does
		// not.
		if(AV_STREAM_MODE_PLAY_BACK == nType 
		   && null == inputDataListener) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return null;
		}
		
		AVPlayer avPlayer = getAVPlayer(fileHead, nType, inputDataListener);
		// An unknown mode, e.g. nType = 2, makes getAVPlayer return null, which is reported as a
		// system error.
		if(null == avPlayer) {
			AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
			return null;
		}
		
		if(!avPlayer.open(nDelayTime, bPureAudio)) {
			AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
			avPlayer = null;
			return null;
		}
		
		return avPlayer;
	}
	
	public static final void closeStream(IPlayHandle hPlayHandle) {
		// A null handle is ignored here without recording an error.
		if(null == hPlayHandle) {
			return;
		}
		
		// The handle must come from openStream or openFile; any other IPlayHandle implementation
		// makes this cast throw ClassCastException.
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		avPlayer.close();
	}
	
	public static final boolean play(IPlayHandle hPlayHandle, IPlayView playView, IPlayListener playListener) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.play(playView, playListener);
	}
	
	public static final boolean stop(IPlayHandle hPlayHandle) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.stop();
	}

	public static final boolean inputData(IPlayHandle hPlayHandle, byte[] streamData, int nOffset, int nDataLen) {
		// A null handle, null data or a zero length is rejected before the player is reached.
		if(null == hPlayHandle 
		   || null == streamData
		   || 0 == nDataLen) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.inputData(streamData, nOffset, nDataLen);
	}
	
	public static final IPlayHandle openFile(String strFileName, boolean bPureAudio) {
		if(null == strFileName) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return null;
		}
		
		AVPlayer avPlayer = new AVFilePlayer(strFileName);
		// Files are always opened with MAX_DELAY_TIME as the delay.
		if(!avPlayer.open(MAX_DELAY_TIME, bPureAudio)) {
			AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
			avPlayer = null;
			return null;
		}
		
		return avPlayer;
	}
	
	public static final void closeFile(IPlayHandle hPlayHandle) {
		if(null == hPlayHandle) {
			return;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		avPlayer.close();
	}
	
	public static final boolean setPlayPos(IPlayHandle hPlayHandle, int nPlayTime) {
		// Zero is a valid position; only negative times are rejected.
		if(null == hPlayHandle 
		   || 0 > nPlayTime) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.setPlayPos(nPlayTime);
	}
	
	public static final boolean pause(IPlayHandle hPlayHandle, boolean bPause) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.pause(bPause);
	}
	
	/// 只接受 -1、0、1 三种速度
	public static final boolean setPlaySpeed(IPlayHandle hPlayHandle, int nMultiSpeed) {
		if(null == hPlayHandle 
			|| (-1 != nMultiSpeed
			&& 0 != nMultiSpeed
			&& 1 != nMultiSpeed)) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.setPlaySpeed(nMultiSpeed);
	}
	
	public static final boolean snapPicture(IPlayHandle hPlayHandle, String strFileName, int nQuality) {
		if(null == hPlayHandle 
		   || null == strFileName
		   || 0 > nQuality) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.snapPicture(strFileName, nQuality);
	}
	
	public static final boolean openAudio(IPlayHandle hPlayHandle) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.openAudio();
	}

	public static final boolean closeAudio(IPlayHandle hPlayHandle) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.closeAudio();
	}
	
	public static final short getAudioVolume(IPlayHandle hPlayHandle) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			// -1 signals a null handle, so callers must tell it apart from a real volume.
			return -1;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.getAudioVolume();
	}

	public static final boolean setAudioVolume(IPlayHandle hPlayHandle, short nVolume) {
		if(null == hPlayHandle) {
			AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
			return false;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		return avPlayer.setAudioVolume(nVolume);
	}
	
	public static final void enableRender(IPlayHandle hPlayHandle, boolean bRender) {
		// Null handles are ignored silently, as in the close calls.
		if(null == hPlayHandle) {
			return;
		}
		
		AVPlayer avPlayer = (AVPlayer)hPlayHandle;
		avPlayer.enableRender(bRender);
	}
	
	public static final boolean openAudioRecord(IVoiceIntercomListener voiceIntercomListner, 
			                        SAMPLE_PERSEC eSamplePerSec, 
			                        BIT_PERSAMPLE eBitPerSample,
			                        CHANNEL eChannel, 
			                        AUDIO_ENC_TYPE eAudioEncType) {
		// Only the listener is checked here; the format arguments go unchanged to the shared
		// VoiceIntercom, which does not depend on any play handle.
		if(null == voiceIntercomListner) {
			AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		
		return VoiceIntercom.instance().start(voiceIntercomListner, eSamplePerSec, eBitPerSample, eChannel, eAudioEncType);
	}
	
	public static final boolean closeAudioRecord() {
		// Returns false when no recording has been started.
		return VoiceIntercom.instance().stop();
	}
	
	private static final AVPlayer getAVPlayer(AV_FILE_HEADER fileHead, int nType, IInputDataListener inputDataListener) {
		AVPlayer avPlayer = null;
		
		switch(nType) {
		case AV_STREAM_MODE_REAL_TIME:
			avPlayer = new AVRealTimePlayer(fileHead);
			break;
		case AV_STREAM_MODE_PLAY_BACK:
			avPlayer = new AVPlayBackPlayer(fileHead, inputDataListener);
			break;
		default:
			avPlayer = null;
			break;
		}
		
		return avPlayer;
	}
	
	/**
	 * A non-static inner class, so an instance can only be created through an enclosing AVPlaySDK
	 * object. Its fields describe a header slice: a buffer, an offset and a length.
	 */
	public class AV_FILE_HEADER
	{
		public byte[] fileHeadBuf = null;
		public int nOffset = 0;
		public int nHeadLen = 0;
	};
}
