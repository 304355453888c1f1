package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * On its own thread, indexes the whole file first, then re-reads it between indexed positions and
 * feeds each segment to the player.
 */
public class FileDataSource extends DataSource implements Runnable {
	
	private Thread m_fileThread = null;
	private volatile boolean m_bStop = false;
	private volatile boolean m_bSeek = false;
	
	private String m_strFilePath = null;
	private RandomAccessFile m_fileInput = null;
	
	private PlayFileIndex m_indexIFrame = null;
	
	private byte[] m_data = new byte[1024*4];
	
	private byte[] m_inputDataEvent = new byte[1];
	
	//开始时间
	private int m_nStartTime = 0;
	//结束时间
	private int m_nEndTime = 0;
	
	public FileDataSource(String strFilePath)
	{
		m_strFilePath = strFilePath;
	}
	
	public boolean start()
	{
		m_bStop = false;
        try {
			m_fileInput = new RandomAccessFile(m_strFilePath, "r");
		} catch (FileNotFoundException e) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_FILE_ERROR);
			e.printStackTrace();
			return false;
		}
        
        // A new index is built on every start, the old one freed, and the thread starts only once
        // the file has opened.
        if (null != m_indexIFrame)
        {
        	m_indexIFrame.destroy();
        }
        m_indexIFrame = new PlayFileIndex(m_strFilePath);
        m_fileThread = new Thread(this);
        m_fileThread.start();
		return true;
	}

	public boolean stop()
	{
		// The flag is set before the notify, and the feeding loop checks it under the same lock
		// before waiting, so it cannot block again.
		m_bStop = true;
		if (null == m_fileThread)
		{
			return false;
		}
		
		try {
			synchronized(m_inputDataEvent)
			{
				m_inputDataEvent.notify();
			}
			// Joined before closing so the thread never reads from a closed file.
			m_fileThread.join();
			m_fileInput.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_fileThread = null;
		m_indexIFrame.cleanAll();
		return true;
	}
	
	@Override
	public void destroy()
	{
		// No index was made when start was never called or the file did not open.
		if (null != m_indexIFrame)
		{
			m_indexIFrame.destroy();
		}
		super.destroy();
	}
	
	@Override
	public void run()
	{
		// The whole file is indexed before any playback input, so the times are known while it
		// plays.
		createIndex();
		
		//得到开始时间及结束时间
		m_nStartTime = m_indexIFrame.getStartTime();
		m_nEndTime = m_indexIFrame.getEndTime();
		
		inputStream();
	}
	
	private void createIndex()
	{
        int nReadLen = 0;
        
        while(!m_bStop)
        {
        	try {
            	nReadLen = m_fileInput.read(m_data);
				if (-1 == nReadLen)
				{
					break;
				}
				
				// A false result means the chunk was not taken, so the same bytes are offered
				// again every 10 ms.
				while(!DHPlayer.inputStream(m_indexIFrame.getIndexer(), m_data, 0, nReadLen))
				{
					Thread.sleep(10);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
        	catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        }
	}
	
	private void inputStream()
	{
		long nFileLength = 0;
		try {
			m_fileInput.seek(0);
			nFileLength = m_fileInput.length();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// getOneIndex advances a shared cursor, so setPlayPos changes where the next segment
		// starts. A seek made while indexing has already placed the cursor.
		m_bSeek = false;
		IndexInfo startIndexInfo = m_indexIFrame.getOneIndex();
		IndexInfo endIndexInfo = null;
		
		long nTotalInputLength = 0;
		
		while(!m_bStop)
		{
			if(null == startIndexInfo)
			{
				break;
			}
			
			endIndexInfo = m_indexIFrame.getOneIndex(); 
			if(endIndexInfo == null)
			{
				// The last segment runs to end of file; starting at 1000 in a 5000-byte file feeds
				// 4000 bytes.
				nTotalInputLength = nFileLength - startIndexInfo.nFilePos;
			}
			else
			{
				nTotalInputLength = endIndexInfo.nFilePos - startIndexInfo.nFilePos;
			}

			try {
				m_fileInput.seek(startIndexInfo.nFilePos);
				
				int nReadLen = 0;
				int nLength = 0;
				
				int nAlreadInputLen = 0;
				
				while(nAlreadInputLen < nTotalInputLength && !m_bStop && !m_bSeek)
				{
					// Read at most one buffer: 10000 bytes left reads 4096, 300 left reads 300.
					if (nTotalInputLength - nAlreadInputLen < m_data.length)
					{
						nLength = (int)(nTotalInputLength - nAlreadInputLen);
					}
					else
					{
						nLength = m_data.length;
					}
					
					nReadLen = m_fileInput.read(m_data, 0, nLength);
					
					// A chunk that is not taken waits until the player asks for more data, then is
					// sent again. It is offered under the lock, so a request made before the wait is
					// not lost.
					synchronized(m_inputDataEvent)
					{
						while(!m_bStop && !m_bSeek && !DHPlayer.inputStream(m_indexPlay.getIndexer(), m_data, 0, nReadLen))
						{
							try {
								if(!m_bStop)
								{
								    m_inputDataEvent.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					nAlreadInputLen += nReadLen;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The end of this segment starts the next, unless a seek moved the cursor: then the
			// chosen key frame does. A null ends the loop.
			if(m_bSeek)
			{
				m_bSeek = false;
				endIndexInfo = m_indexIFrame.getOneIndex();
			}
			startIndexInfo = endIndexInfo;
		}
		
	}
	
	@Override
	public void notifyInputData()
	{
		synchronized(m_inputDataEvent)
		{
			m_inputDataEvent.notify();
		}
	}
	
	public int getStartTime()
	{
		return m_nStartTime;
	}
	
	public int getEndTime()
	{
		return m_nEndTime;
	}
	
	/**
	 * Moves the index cursor; inputStream drops the rest of its segment and goes on from there.
	 */
	public boolean setPlayPos(int nPlayTime)
	{
		boolean bRetValue = m_indexIFrame.setPlayPos(nPlayTime);
		m_bSeek = true;
		return bRetValue;
	}

}
