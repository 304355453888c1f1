/*
 * Always builds a play-back index builder, never one bound to a file.
 */
package com.mm.android.avplaysdk.indexer;

/**
 * The buffer that a data source fills and EngineModel sends to the player.
 */
public class PlayBackIndex extends Indexer
{
	public PlayBackIndex()
	{
		super();
	}
}
