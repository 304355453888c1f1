/*
 * Mutable record with public fields, both zero until filled in.
 */
package com.mm.android.avplaysdk.indexer;

/**
 * One key frame: where it starts in the file and its time.
 */
public class IndexInfo
{
	public long nFilePos = 0;
	public int nDateTime = 0;
}
