/*
 * Adds no behaviour of its own; everything comes from DataSource and the listener passed up to it.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

/**
 * Data pushed by the caller, who is asked for more through its IInputDataListener.
 */
public class NetDataSource extends DataSource
{
	public NetDataSource(IInputDataListener inputDataListener)
	{
		super(inputDataListener);
	}
}
