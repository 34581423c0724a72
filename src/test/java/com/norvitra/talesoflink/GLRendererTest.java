/*
 * Calls onSurfaceCreated and onSurfaceChanged at 640x960 before any frame, as GLSurfaceView does.
 * The first onDrawFrame must call mainInit once, with the size and the expansion file path on
 * external storage, and every frame calls mainRend. The font test reads RendFont's 32x32 alpha
 * bytes and the width from GetFontInfo.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import engine.Engine;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The GLRenderer on MainActivity's GL view, driven as the GL thread drives it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLRendererTest extends RunningApp {
	/**
	 * Every GL10 method returns null. That fits only methods returning void or an object; one with
	 * a primitive return would throw on unboxing.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);
	private GLRenderer renderer;

	@Before
	public void surface() {
		renderer = ((MainActivity) child("TOS_MainActivity")).mRenderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 640, 960);
	}

	@Test
	public void theFirstFrameInitsTheEngineOnceAndEachFrameKeepsTheRate() {
		renderer.onDrawFrame(gl);
		// Set only around the second frame, so that frame alone is paced at 20 per second. It is
		// reset because the static value carries into later tests.
		Engine.frameRate = 20;
		long start = System.nanoTime();
		renderer.onDrawFrame(gl);
		Engine.frameRate = 60;
		// 90% of the 50 ms that a frame has at 20 frames a second.
		assertTrue(System.nanoTime() - start >= 45000000L);
		String obb = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/obb/com.norvitra.talesoflink/main.1.com.norvitra.talesoflink.obb";
		assertEquals("mainInit mainRend mainRend", names());
		assertEquals(Arrays.asList(640, 960, obb), Arrays.asList(Engine.args("mainInit").get(0)));
	}

	@Test
	public void aGlyphIsDrawnAloneIntoAlphaBytesAndMeasured() {
		renderer.onDrawFrame(gl);
		// Cloned so that later RendFont calls cannot change the bytes kept here.
		byte[] wide = renderer.RendFont(0, 24, 'W').clone();
		assertEquals(32 * 32, wide.length);
		byte[] dot = renderer.RendFont(1, 24, '.').clone();
		assertTrue(ink(wide) > ink(dot) && ink(dot) > 0);
		assertArrayEquals(new byte[32 * 32], renderer.RendFont(0, 24, ' '));
		int width = renderer.GetFontInfo(0, 24, 'W')[0];
		assertTrue(width > renderer.GetFontInfo(1, 24, '.')[0] && width <= 32);
	}

	private static int ink(byte[] glyph) {
		int count = 0;
		for (byte b : glyph) {
			count += b != 0 ? 1 : 0;
		}
		return count;
	}
}
