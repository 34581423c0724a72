/*
 * Engine stand-in for GLRenderer's natives: records each call in Engine; mainRend answers
 * Engine.frameRate.
 */
package engine;

import com.norvitra.talesoflink.GLRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLRenderer.class)
public class ShadowGLRenderer {
	@Implementation
	protected void mainInit(int width, int height, String obbPath) {
		Engine.told("mainInit", width, height, obbPath);
	}

	@Implementation
	protected float mainRend() {
		Engine.told("mainRend");
		return Engine.frameRate;
	}
}
