/*
 * Captures microphone audio for two-way voice, optionally encodes it as G.711 A-law or u-law, puts
 * an 8-byte header in front of it and passes each packet to a listener. One lazily created
 * instance holds the listener, encoder, recorder, encoding type and a single output buffer that is
 * reused for every packet. start must succeed before captured data reaches the listener, and stop
 * releases the encoder, recorder and buffer.
 */
package com.mm.android.audiorecord;

import android.util.Log;

import com.mm.android.avplaysdk.AVPlaySDK;

public class VoiceIntercom implements IAudioRecordListener {
	/**
	 * Size of the header that packetAudioHead writes at bytes 0 to 7; the payload is always
	 * written starting at this offset.
	 */
	private static final int AUDIO_HEAD_LEN = 8;
	
	private IVoiceIntercomListener m_voiceIntercomListner = null;	
	private AudioEncode m_audioEncoder = null;
	private SoundRecord m_soundRecorder = null;
	/**
	 * Reused for every packet: header first, then payload. Allocated in start from the recorder's
	 * minimum buffer size.
	 */
	private byte[] m_audioData = null;
	private AVPlaySDK.AUDIO_ENC_TYPE m_eAudioEncType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16;
	
	/**
	 * Created on first use by instance() through double-checked locking; the empty array serves
	 * only as the lock object.
	 */
	private static VoiceIntercom m_voiceIntercom = null; 
	private static byte[] m_voiceIntercomLock = new byte[0];
	
	private VoiceIntercom() {};
	
	public static VoiceIntercom instance() {
		if(null == m_voiceIntercom) {		
        	synchronized(m_voiceIntercomLock) {
        		if(null == m_voiceIntercom) {
        			m_voiceIntercom = new VoiceIntercom();
        		}
        	}
        }
        
        return m_voiceIntercom;
	}
	
	public boolean start(IVoiceIntercomListener voiceIntercomListner, 
			                  AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			                  AVPlaySDK.BIT_PERSAMPLE eBitPerSample,
			                  AVPlaySDK.CHANNEL eChannel, 
			                  AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		/// 设置语音对讲回调接口
		m_voiceIntercomListner = voiceIntercomListner;
		/// 创建编码器
		m_audioEncoder = getAudioEncoder(eAudioEncType);
		// A null encoder is accepted only for the PCM types, which copy raw samples instead of
		// encoding them.
		if(null == m_audioEncoder) {
			/// 当使用PCM时，编码器创建失败也是正常的，因此需要确认当前编码类是否使用了PCM
			if(AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 != eAudioEncType
				&& AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8 != eAudioEncType) {
				
				return false;
			}
		}
		// Set only after the encoder check, so a rejected encoding type leaves the previous type
		// in place.
		m_eAudioEncType = eAudioEncType;
		/// 创建采集器
		m_soundRecorder = new SoundRecord(this);
		if(null == m_soundRecorder) {
			m_audioEncoder = null;
			return false;
		}
		/// 创建输出缓存
		int nMinBufSize = m_soundRecorder.getMinBufferSize(eSamplePerSec, eBitPerSample, eChannel);
		m_audioData = new byte[nMinBufSize];
		/// 开启采集器
		int nRetValue = m_soundRecorder.startAudioRecord(eSamplePerSec, eBitPerSample, eChannel, nMinBufSize);
		// A nonzero result is a failure; the encoder and recorder are dropped so that a later stop
		// returns false.
		if(0 != nRetValue) {
			m_audioEncoder = null;
			m_soundRecorder = null;
			return false;
		}
		
		return true;
	}
	
	public boolean stop() {
		// Calling stop without a successful start returns false and changes nothing.
		if(null == m_soundRecorder) {
			return false;
		}
		
		int nRetValue = m_soundRecorder.stopAudioRecord();
		// On failure the fields are kept, so stop can be called again on the same recorder.
		if(0 != nRetValue) {
			Log.d("aa", "stop AudioRecord failed");
			return false;
		}
		
		m_audioEncoder = null;
		m_soundRecorder = null;
		m_audioData = null;
		
		return true;
	}
	
	@Override
	public void onAudioRecord(byte[] audioBuf, int nOffset, int nLength) {
		// With no listener set, captured audio is dropped.
		if(null== m_voiceIntercomListner) {
			return;
		}
		
		int nDataLen = 0;
		
		// The encoder writes its output just after the header and returns the encoded byte count.
		if(null != m_audioEncoder) {
			nDataLen = m_audioEncoder.encode(audioBuf, nOffset, nLength, m_audioData, AUDIO_HEAD_LEN);
		} 
		else if(AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 == m_eAudioEncType
				|| AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8 == m_eAudioEncType) {
			/// PCM8和PCM16不需要编码器，直接拷贝数据
			System.arraycopy(audioBuf, nOffset, m_audioData, AUDIO_HEAD_LEN, nLength);
			nDataLen = nLength;
		}
		
		// The packet length includes the header, e.g. 320 PCM bytes become a 328-byte packet.
		nDataLen += packetAudioHead(nDataLen);
		
		m_voiceIntercomListner.onVoiceData(m_audioData, nOffset, nDataLen);
	}
	
	/**
	 * Only the two G.711 types map to an encoder; the PCM types and any other value give null.
	 */
	private AudioEncode getAudioEncoder(AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		AudioEncode audioEncoder = null;
		
		switch(eAudioEncType) {
		case AET_G711A:
			audioEncoder = new G711AEncode();
			break;
		case AET_G711U:
			audioEncoder = new G711UEncode();
			break;
		default:
			audioEncoder = null;
			break;
		}
		
		return audioEncoder;
	}
	
	private int packetAudioHead(int nDataLen) {
		m_audioData[0] = 0x00;
		m_audioData[1] = 0x00;
		m_audioData[2] = 0x01;
		m_audioData[3] = (byte)0xf0;
		
		// Byte 4 identifies the encoding type; any type not listed gets the same value as PCM16.
		switch(m_eAudioEncType) {
		case AET_PCM8:
			m_audioData[4] = 0x07;		
			break;
		case AET_PCM16:
			m_audioData[4] = 0x0c;
			break;
		case AET_G711A:
			m_audioData[4] = 0x0e;
			break;
		case AET_G711U:
			m_audioData[4] = 0x0a;
			break;
		default:
			m_audioData[4] = 0x0c;
			break;
		}
		
		m_audioData[5] = 2;
		// Payload length in little-endian order, keeping only the low 16 bits: 320 (0x0140) gives
		// byte 6 = 0x40 and byte 7 = 0x01.
		m_audioData[6] = (byte)(nDataLen & 0xFF);
		m_audioData[7] = (byte)((nDataLen >> 8) & 0xFF);
		
		return AUDIO_HEAD_LEN;
	}
}
