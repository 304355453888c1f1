/*
 * Checks startup and the version, then that each public call refuses a null handle or a bad
 * argument and leaves the matching code in the error slot.
 */
package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVPlaySDKTest {
	@Test
	public void startsUpAndKeepsTheLastError() {
		assertTrue(AVPlaySDK.startup("/data/avplaysdk"));
		assertEquals(AVPlaySDK.AVPLAY_OK, AVPlaySDK.getLastError());
		assertEquals("1.00.0", AVPlaySDK.getSDKVersion());

		assertFalse(AVPlaySDK.play(null, null, null));
		assertEquals(AVPlaySDK.AVPLAY_INVALID_HANDLE, AVPlaySDK.getLastError());
		assertTrue(AVPlaySDK.cleanup());
	}

	/** The call fails and leaves its code. */
	private static void assertRefused(int nErrorCode, BooleanSupplier call) {
		// Resets the slot first, so the code checked is known to come from this call and not an
		// earlier one.
		AVErrorCenter.put(AVPlaySDK.AVPLAY_OK);
		assertFalse(call.getAsBoolean());
		assertEquals(nErrorCode, AVPlaySDK.getLastError());
	}

	@Test
	public void refusesBadArgumentsWithTheirCodes() {
		// A live-mode stream with no listener gives a usable handle for the argument checks that
		// need one.
		IPlayHandle hPlayHandle = AVPlaySDK.openStream(new AVPlaySDK().new AV_FILE_HEADER(), 0,
				AVPlaySDK.AV_STREAM_MODE_REAL_TIME, false, null);
		byte[] data = new byte[8];

		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.openFile(null, false) != null);
		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.inputData(hPlayHandle, null, 0, 8));
		// A zero length is refused just like missing data.
		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.inputData(hPlayHandle, data, 0, 0));
		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.setPlayPos(hPlayHandle, -1));
		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.snapPicture(hPlayHandle, null, 80));
		assertRefused(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, () -> AVPlaySDK.snapPicture(hPlayHandle, "snap.jpg", -1));
		assertRefused(AVPlaySDK.AVPLAY_INVALID_HANDLE, () -> AVPlaySDK.stop(null));
		assertRefused(AVPlaySDK.AVPLAY_INVALID_HANDLE, () -> AVPlaySDK.pause(null, true));
		assertRefused(AVPlaySDK.AVPLAY_INVALID_HANDLE, () -> AVPlaySDK.openAudio(null));
		// A failing getAudioVolume shows itself by returning -1.
		assertRefused(AVPlaySDK.AVPLAY_INVALID_HANDLE, () -> AVPlaySDK.getAudioVolume(null) != -1);

		// closing and drawing with no handle are ignored, and leave no code
		AVPlaySDK.closeStream(null);
		AVPlaySDK.closeFile(null);
		AVPlaySDK.enableRender(null, false);
		// The code still seen here is the one left by getAudioVolume(null) above.
		assertEquals(AVPlaySDK.AVPLAY_INVALID_HANDLE, AVPlaySDK.getLastError());
		// The stream opened at the start is closed here so no player outlives the test.
		AVPlaySDK.closeStream(hPlayHandle);
	}
}
