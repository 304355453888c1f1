/*
 * A GLSurfaceView that works as the play view. It hands each call to a NativeGLRenderer that init
 * creates, so init must run before any other method. Drawing happens only when render asks for it.
 */
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

public class BasicGLSurfaceView extends GLSurfaceView implements IPlayView{

	private NativeGLRenderer m_glRender = null;
	private boolean m_bRender = true;
	
	public BasicGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BasicGLSurfaceView(Context context) {
		super(context);
	}

	public Renderer getRenderer()
	{
		return m_glRender;
	}
	
	@Override
	public boolean init(IViewListener viewListener) {
		if (null == viewListener)
		{
			AVErrorCenter.put(AVPlaySDK.AVPLAY_ILLEGAL_PARAM);
			return false;
		}
		m_glRender = new NativeGLRenderer(this);
		
		// GLSurfaceView needs setRenderer before setRenderMode, and allows it only once per view.
		// So init must not be called twice on the same view.
		setRenderer(m_glRender);
		// Frames are drawn only when render calls requestRender, so the player sets the pace of
		// drawing.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		m_glRender.setViewListener(viewListener);
		return true;
	}

	@Override
	public void render() {
		if(m_bRender)
		{
			requestRender();
		}
		else
		{
			// While rendering is off, each frame goes to the renderer's onlyDecode and no draw is
			// requested.
			m_glRender.onlyDecode();
		}
	}

	@Override
	public void setPlayer(AVPlayer avPlayer) {
		m_glRender.setPlayer(avPlayer);
	}

	@Override
	public boolean stop() {
		m_glRender.stopRender();
		return true;
	}

	@Override
	public boolean snapPicture(String strFileName, int nQuality) {
		return m_glRender.snapPicture(strFileName, nQuality);
	}

	@Override
	public void enableRender(boolean bRender) {
		m_bRender = bRender;
		m_glRender.enableRender(bRender);
	}

	@Override
	public boolean start() {
		m_glRender.startRender();
		return true;
	}

	@Override
	public void uninit() {
		m_glRender.clear();
	}

}
