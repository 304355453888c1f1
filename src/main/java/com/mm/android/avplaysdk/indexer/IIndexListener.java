/*
 * Called once for each key frame an index builder finds.
 */
package com.mm.android.avplaysdk.indexer;

public interface IIndexListener
{
	// 索引生成器找到一个I帧
	public boolean onAddOneIndex(IndexInfo indexInfo);
}
