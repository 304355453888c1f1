/*
 * Wraps an Android AudioRecord. startAudioRecord opens and starts it, then launches a thread that
 * reads fixed 320-byte chunks until stopAudioRecord raises the stop flag, joins the thread and
 * releases the recorder. The listener is called on that thread with one reused buffer, so it must
 * copy what it keeps before returning. Only 8000 or 16000 Hz, 8- or 16-bit mono input is ever
 * asked for.
 */
package com.mm.android.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.AVPlaySDK;

/**
 * Records mono PCM from the microphone on its own thread and hands each chunk to the listener.
 */
public class SoundRecord implements Runnable {
	/**
	 * 20 ms of 8000 Hz PCM16, the chunk that VoiceIntercom packs.
	 */
	private static final int AUDIO_CHUNK_LEN = 320;
	
	private IAudioRecordListener m_audioRecordListener = null;
	private AudioRecord m_audioRecord = null;
	private Thread m_recordThread = null;
	/**
	 * Volatile, so the recording thread sees a stop request made from another thread.
	 */
	private volatile boolean m_bStop = false;
	
	public SoundRecord(IAudioRecordListener audioRecordListener) {
		m_audioRecordListener = audioRecordListener;
	}
	
	public int getMinBufferSize(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			                    AVPlaySDK.BIT_PERSAMPLE eBitPerSample,
			                    AVPlaySDK.CHANNEL eChannel) {
		return AudioRecord.getMinBufferSize(getSampleRate(eSamplePerSec), AudioFormat.CHANNEL_IN_MONO, getEncoding(eBitPerSample));
	}
	
	/**
	 * Returns 0 once the recorder is running; -1 when it can't be opened or started.
	 */
	public int startAudioRecord(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			                    AVPlaySDK.BIT_PERSAMPLE eBitPerSample,
			                    AVPlaySDK.CHANNEL eChannel,
			                    int nBufferSize) {
		try {
			m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
					                        getSampleRate(eSamplePerSec), 
					                        AudioFormat.CHANNEL_IN_MONO, 
					                        getEncoding(eBitPerSample), 
					                        nBufferSize);
			m_audioRecord.startRecording();
		} catch (IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
			// Frees a recorder that was built but failed to start and leaves the field null, so a
			// later start begins afresh.
			releaseRecorder();
			return -1;
		}
		
		// Cleared here so the same instance can record again after a stop.
		m_bStop = false;
		m_recordThread = new Thread(this);
		m_recordThread.start();
		return 0;
	}
	
	public int stopAudioRecord() {
		if(null == m_recordThread) {
			return -1;
		}
		
		m_bStop = true;
		try {
			// The loop checks the flag only between reads, so this waits for the current read to
			// return. The recorder is stopped and released only after the thread is done with it.
			m_recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return -1;
		}
		m_recordThread = null;
		
		m_audioRecord.stop();
		releaseRecorder();
		return 0;
	}
	
	@Override
	public void run() {
		byte[] audioBuf = new byte[AUDIO_CHUNK_LEN];
		while(!m_bStop) {
			int nReadLen = m_audioRecord.read(audioBuf, 0, audioBuf.length);
			if(nReadLen > 0) {
				m_audioRecordListener.onAudioRecord(audioBuf, 0, nReadLen);
			}
		}
	}
	
	private void releaseRecorder() {
		if(null != m_audioRecord) {
			m_audioRecord.release();
			m_audioRecord = null;
		}
	}
	
	private static int getSampleRate(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec) {
		// Every value except 16000 Hz falls back to 8000.
		return AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000 == eSamplePerSec ? 16000 : 8000;
	}
	
	private static int getEncoding(AVPlaySDK.BIT_PERSAMPLE eBitPerSample) {
		return AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_8 == eBitPerSample ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	}
}
