/*
 * Turns PCM chunks into blocks of at least 4 KB and queues them. A background thread moves the
 * queue into a streaming AudioTrack. playSound builds the track and starts that thread, and
 * stopSound joins the thread and then releases the track. The queue is shared between inputData
 * and the thread, under its own lock.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class AudioRender implements Runnable{
	private int m_nBufSize;
	private AudioTrack m_audioTrack;
	private List<byte[]> m_lstAudioData;
	private Thread m_audioPlayThread;
	private volatile boolean m_bStop = false;
	// 音量 0~100，以 m_nVolume/100 的增益作用于 AudioTrack
	private short m_nVolume = 100;
	
	/**
	 * At most 4095 bytes stay buffered between calls, so one input of up to 1025 bytes always fits
	 * in this 5 KB array.
	 */
	private byte[] m_smoothBuf = new byte[MAX_SMOOTH_BUF_LEN];
	private int m_nCurAudioLen = 0;
	
	private static final int MAX_SMOOTH_BUF_LEN = 1024 * 4 + 1024;
	private static final int MAX_SMOOTH_AUDIO_LEN = 1024 * 4;
	
	public AudioRender()
	{
		m_nBufSize = 0;
		m_audioTrack = null;
		m_lstAudioData = new ArrayList<byte[]>();
	}
	
	public void clearBuffer()
	{
		synchronized (m_lstAudioData) {
			m_lstAudioData.clear();
		}
	}
	
	public boolean playSound(int nChannels, int nBitsPerSample, int nSamplesPerSecond)
	{
		int nAudioChannel = 0;
		int nAudioEncoding = 0;
		
		int nBufSize;
		
		if (nChannels == 1)nAudioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else if(nChannels == 2)nAudioChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else return false;
		
		if (nBitsPerSample == 16) nAudioEncoding = AudioFormat.ENCODING_PCM_16BIT ;
		else if(nBitsPerSample == 8)nAudioEncoding = AudioFormat.ENCODING_PCM_8BIT;
		else return false;
		
		// The track gets four times the platform minimum buffer. For example, a minimum of 3528
		// bytes gives 14112.
		nBufSize = AudioTrack.getMinBufferSize(nSamplesPerSecond, 
				   nAudioChannel,nAudioEncoding) * 4;
		m_nBufSize = nBufSize;
		m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
									  nSamplesPerSecond,
									  nAudioChannel,
									  nAudioEncoding,
									  nBufSize,
									  AudioTrack.MODE_STREAM);
		try {
			m_audioTrack.setVolume(m_nVolume / 100.0f);
			m_audioTrack.play();
			m_bStop = false;
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;
			
			// stopSound clears the thread field, and a Thread can be started only once. So each
			// playSound after a stop needs a new Thread.
			if (null == m_audioPlayThread)
			{
				m_audioPlayThread = new Thread(this);
			}
			m_audioPlayThread.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return false;
	}
	
	public boolean stopSound()
	{
		if (null == m_audioTrack)
		{
			return false;
		}
		
		if (null != m_audioPlayThread)
		{
			try {
				// The flag is set before the join so the loop in run exits. run checks it again
				// between writes, so the join waits for at most the write in progress.
				m_bStop = true;
				m_audioPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		m_audioPlayThread = null;
		
		try {
			m_audioTrack.stop();
			m_audioTrack.release();
			m_audioTrack = null;
			m_lstAudioData.clear();
			m_nCurAudioLen = 0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			m_audioTrack.release();
			m_audioTrack = null;
			m_lstAudioData.clear();
		}
		return false;
	}
	
	public int inputData(byte[] audioData, int nOffset, int nDataLen)
	{
		// Before playSound or after stopSound, input is refused with -1 and nothing is buffered.
		if (null == m_audioTrack)
		{
			return -1;
		}
		
		// collect small chunks until enough data for one write
		System.arraycopy(audioData, nOffset, m_smoothBuf, m_nCurAudioLen, nDataLen);
		m_nCurAudioLen += nDataLen;
		// Chunks of 1600 bytes reach 1600 and then 3200, and both calls return 0. At 4800 the
		// whole 4800 bytes are queued as one block, and the buffer starts again from zero.
		if (m_nCurAudioLen < MAX_SMOOTH_AUDIO_LEN)
		{
			return 0;
		}
		
		byte[] byAudioData = new byte[m_nCurAudioLen];
		System.arraycopy(m_smoothBuf, 0, byAudioData, 0, m_nCurAudioLen);
		
		synchronized(m_lstAudioData)
		{
			// When the player thread falls behind by more than five blocks, all of them are
			// dropped and only the new block is kept. This stops the delay from growing.
			if (m_lstAudioData.size() > 5)
			{
				m_lstAudioData.clear();
			}
			m_lstAudioData.add(byAudioData);
			
			m_nCurAudioLen = 0;	
		}
		
		return 0;
	}
	
	public short getVolume()
	{
		return m_nVolume;
	}
	
	/**
	 * Kept for the next track too; a volume outside 0 to 100 is refused.
	 */
	public boolean setVolume(short nVolume)
	{
		if (nVolume < 0 || nVolume > 100)
		{
			return false;
		}
		
		m_nVolume = nVolume;
		// Reading the field once means a stopSound on another thread cannot null it between the
		// check and the call.
		AudioTrack audioTrack = m_audioTrack;
		if (null != audioTrack)
		{
			audioTrack.setVolume(nVolume / 100.0f);
		}
		return true;
	}
	
	@Override
	public void run()
	{
		// The queue is copied out under the lock and written outside it, so inputData never waits
		// on a write to the AudioTrack.
		List<byte[]> audioList = new ArrayList<byte[]>();
		byte[] audioData = null;
		while(!m_bStop)
		{
			
			boolean bNoData = false;
			
			synchronized (m_lstAudioData)
			{
				if (m_lstAudioData.size() == 0)
				{
					bNoData = true;
				}
				
				audioList.clear();
				for(byte[] data : m_lstAudioData)
				{	
					audioList.add(data); 
				}
				m_lstAudioData.clear();
			}
			
			// The thread polls every 5 ms while the queue is empty.
			if (bNoData)
			{
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			while (0 != audioList.size())
			{
				audioData = audioList.get(0);
				audioList.remove(0);
				
				if (m_bStop)
				{
					break;
				}
				
				int nRet = m_audioTrack.write(audioData, 0, audioData.length);
				if (nRet != 640)
				{
					if ((nRet != AudioTrack.ERROR_INVALID_OPERATION) && (nRet != AudioTrack.ERROR_BAD_VALUE))
					{
						int a = 0;
						a++;
					}
				}
			}
			audioData = null;
		}
	}
}
