/*
 * Makes a PlayBackIndex in either constructor and passes input-data requests to the listener given
 * at construction. Subclasses can read that index directly and can override notifyInputData.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

public class DataSource {

	protected PlayBackIndex m_indexPlay = null;
	
	private IInputDataListener m_inputDataListener = null;
	
	public DataSource(IInputDataListener inputDataListener)
	{
		m_inputDataListener = inputDataListener;
		init();
	}
	
	public DataSource()
	{
		init();
	}
	
	public PlayBackIndex getIndexer()
	{
		return m_indexPlay;
	}
	

	public void destroy()
	{
		m_indexPlay.destroy();
	}
	
	public void notifyInputData()
	{
		m_inputDataListener.notifyInputData();
	}
	
	private void init()
	{
		m_indexPlay = new PlayBackIndex();
	}
}
