/*
 * Checks, under Robolectric, that after setPlayPos a PlayFileIndex's getOneIndex gives the last
 * index whose time is at or before the sought time, or the first index when the time comes before
 * them all, and that further calls step on through the list until none is left.
 */
package com.mm.android.avplaysdk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayFileIndexTest {
	private static int indexAfterSeek(PlayFileIndex playFileIndex, int nPlayTime) {
		playFileIndex.setPlayPos(nPlayTime);
		return playFileIndex.getOneIndex().nDateTime;
	}

	@Test
	public void seekTakesTheLastIndexAtOrBeforeTheTime() {
		PlayFileIndex playFileIndex = new PlayFileIndex("stream.sp");
		// before any index is built, a seek leaves nothing to take
		playFileIndex.setPlayPos(5);
		assertNull(playFileIndex.getOneIndex());
		// Adds three indexes, at times 10, 20 and 30 with file positions 1000, 2000 and 3000.
		for (int nTime = 10; nTime <= 30; nTime += 10) {
			IndexInfo indexInfo = new IndexInfo();
			indexInfo.nFilePos = nTime * 100;
			indexInfo.nDateTime = nTime;
			playFileIndex.onAddOneIndex(indexInfo);
		}

		// Time 5 comes before every index, so the first one, at 10, is taken rather than nothing.
		assertEquals(10, indexAfterSeek(playFileIndex, 5));
		assertEquals(10, indexAfterSeek(playFileIndex, 10));
		assertEquals(20, indexAfterSeek(playFileIndex, 20));
		assertEquals(20, indexAfterSeek(playFileIndex, 25));
		assertEquals(30, indexAfterSeek(playFileIndex, 30));
		assertEquals(30, indexAfterSeek(playFileIndex, 35));
		// the cursor goes on from there, and past the last index there is none
		assertNull(playFileIndex.getOneIndex());
		playFileIndex.destroy();
	}
}
