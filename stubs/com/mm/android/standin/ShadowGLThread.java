/*
 * Draws through the renderer only when requestRender is called, passing null GL objects; the
 * render mode is ignored, unlike GLSurfaceView, which redraws continuously by default.
 */
package com.mm.android.standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the GL thread of a GLSurfaceView, which Robolectric does not run: requestRender
 * draws at once on the calling thread, after creating and sizing the surface the first time.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView m_view;
	private GLSurfaceView.Renderer m_renderer;
	private boolean m_bSurfaceCreated = false;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		m_renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int nRenderMode) {
	}

	@Implementation
	protected synchronized void requestRender() {
		if (!m_bSurfaceCreated) {
			m_bSurfaceCreated = true;
			m_renderer.onSurfaceCreated(null, null);
			m_renderer.onSurfaceChanged(null, m_view.getWidth(), m_view.getHeight());
		}
		m_renderer.onDrawFrame(null);
	}
}
