/*
 * Builds a two-second stream file with the test StreamWriter, plays it through AVPlaySDK into a
 * BasicGLSurfaceView, snaps a JPEG of the picture on show, and tears everything down in reverse
 * order. The IPlayListener only prints what it hears. startup comes before any player call, and
 * cleanup comes after the last handle is closed.
 */
package com.mm.android.avplaysdk.example;

import android.content.Context;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.standin.StreamWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays a short stream file in a view the way an app does, printing what the listener hears, and
 * takes a snapshot. Robolectric is the Android host: run it with mvn -q test -Dtest=AVPlaySDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class AVPlaySDKExample {
	@Test
	public void playFile() throws Exception {
		// The host's part: a Context for the view, and two seconds of 25 fps video from a camera.
		Context context = RuntimeEnvironment.getApplication();
		StreamWriter camera = new StreamWriter();
		for (int i = 0; i < 50; i++) {
			// Frames 0, 10, 20, 30 and 40 are key frames. Frame i is stamped 1000 + 40 * i, so
			// frames are 40 ms apart, which matches 25 fps. Each frame carries the same 0xF800
			// colour that PlayEvents.video uses for its red picture.
			camera.video(i % 10 == 0 ? 'I' : 'P', 25, 64, 48, 1000 + 40 * i, (short)0xF800);
		}
		File streamFile = new File(context.getFilesDir(), "example.sp");
		Files.write(streamFile.toPath(), camera.toByteArray());
		String strSnapFile = new File(context.getFilesDir(), "snap.jpg").getPath();

		System.out.println("startup: " + AVPlaySDK.startup(context.getFilesDir().getPath())
				+ ", version " + AVPlaySDK.getSDKVersion());
		BasicGLSurfaceView playView = new BasicGLSurfaceView(context);
		playView.init(new IViewListener() {});

		IPlayHandle hPlayHandle = AVPlaySDK.openFile(streamFile.getPath(), false);
		AVPlaySDK.play(hPlayHandle, playView, new IPlayListener() {
			public int onNotSupportStream(IPlayHandle playHandle) {
				System.out.println("not supported stream");
				return 0;
			}

			public int onLostFrame(IPlayHandle playHandle) {
				System.out.println("lost frame");
				return 0;
			}

			public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight) {
				System.out.println("picture " + nWidth + "x" + nHeight);
				return 0;
			}

			public int onPlayPosition(IPlayHandle playHandle, int nStartTime, int nEndTime, int nCurTime) {
				System.out.println("position " + nCurTime + " of " + nStartTime + " to " + nEndTime);
				return 0;
			}
		});
		// One second lets about 25 frames play, so a picture is on show when the snapshot asks for
		// it. With no frame shown yet, snapPicture fails.
		Thread.sleep(1000);

		System.out.println("snapshot " + strSnapFile + ": " + AVPlaySDK.snapPicture(hPlayHandle, strSnapFile, 80)
				+ ", " + new File(strSnapFile).length() + " bytes");
		// The handle is stopped before it is closed, and the view is released only after its
		// player is gone.
		AVPlaySDK.stop(hPlayHandle);
		AVPlaySDK.closeFile(hPlayHandle);
		playView.uninit();
		System.out.println("cleanup: " + AVPlaySDK.cleanup() + ", last error " + AVPlaySDK.getLastError());
	}
}
