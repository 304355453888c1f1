package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.ArrayList;

/**
 * Entries are kept in arrival order; start time, end time and seeking rely on ascending nDateTime.
 */
public class PlayFileIndex extends Indexer implements IIndexListener {
	
	private ArrayList<IndexInfo> m_listIndexInfo = null;
	
	private int m_nIndexPos = 0;
	private byte[] m_indexPosLock = new byte[0];
	
	public PlayFileIndex(String strFilePath)
	{
		super(strFilePath);
		m_listIndexInfo = new ArrayList<IndexInfo>();
		DHPlayer.setIndexListener(m_indexer, this);
	}
	
	@Override
	public synchronized boolean onAddOneIndex(IndexInfo indexInfo)
	{
		// Called back by the native index builder registered in the constructor.
		return m_listIndexInfo.add(indexInfo);
	}
	
	/**
	 * Always advances the cursor, even past the end, where it returns null.
	 */
	public IndexInfo getOneIndex()
	{
		IndexInfo indexInfo = null;
		synchronized(m_indexPosLock)
		{
			if(m_nIndexPos < m_listIndexInfo.size())
			{
				indexInfo = m_listIndexInfo.get(m_nIndexPos);
			}
		
			m_nIndexPos++;
		}
		
		return indexInfo;
	}
	
	public int getIndexCount()
	{
		return m_listIndexInfo.size();
	}
	
	public void cleanAll()
	{
		m_listIndexInfo.clear();
	}
	
	public int getStartTime()
	{
		if(m_listIndexInfo.size() == 0)
		{
			return 0;
		}
		else
		{
			return m_listIndexInfo.get(0).nDateTime;
		}
	}
	
	public int getEndTime()
	{
		int nListSize = m_listIndexInfo.size();
		if(nListSize == 0)
		{
			return 0;
		}
		else
		{
			return m_listIndexInfo.get(nListSize - 1).nDateTime;
		}
	}
	
	/**
	 * Puts the cursor on the last index at or before the play time, or on the first one for a
	 * time before it or an empty list. With times 10, 20 and 30, a play time of 20 or 25 gives 1,
	 * and 30 gives 2. Callbacks that add entries wait while it runs.
	 */
	public synchronized boolean setPlayPos(int nPlayTime)
	{
		int i = 0;
		int nListSize = m_listIndexInfo.size();
		IndexInfo firstIndex = null;
		IndexInfo secondIndex = null;
		
		if(nPlayTime <= getStartTime())
		{
			synchronized(m_indexPosLock)
			{
				m_nIndexPos = 0;
			}
		}
		
		if(nPlayTime >= getEndTime())
		{
			synchronized(m_indexPosLock)
			{
				m_nIndexPos = Math.max(0, nListSize - 1);
			}
		}
		
		for( i = 0; i < nListSize - 1; i++)
		{
			firstIndex = m_listIndexInfo.get(i);
			secondIndex = m_listIndexInfo.get(i + 1);
			if(nPlayTime >= firstIndex.nDateTime && nPlayTime < secondIndex.nDateTime)
			{
				synchronized(m_indexPosLock)
				{
					m_nIndexPos = i;
				}
			}
		}
		return true;
	}
}
