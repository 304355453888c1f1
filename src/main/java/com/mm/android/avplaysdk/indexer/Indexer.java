/*
 * Thin owner of a native index builder handle, which callers reach through getIndexer.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Owns a native index builder: one for a file when made with its path, one for play-back data
 * otherwise. Only destroy frees it.
 */
public class Indexer
{
	/**
	 * Zero means there is no builder, either never created or already destroyed. destroy checks
	 * it, so a second destroy does nothing.
	 */
	protected long m_indexer = 0;
	
	public Indexer(String strFilePath)
	{
		m_indexer = DHPlayer.createIndexBuilder(DHPlayer.INDEX_TYPE_PLAYFILE, strFilePath);
	}
	
	protected Indexer()
	{
		m_indexer = DHPlayer.createIndexBuilder(DHPlayer.INDEX_TYPE_PLAYBACK, null);
	}
	
	public long getIndexer()
	{
		return m_indexer;
	}
	
	public void destroy()
	{
		if (0 != m_indexer)
		{
			DHPlayer.destroyIndexBuilder(m_indexer);
			m_indexer = 0;
		}
	}
}
