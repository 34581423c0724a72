/*
 * Engine stand-in for ActivityGroupActivity's natives: records each call in Engine.
 */
package engine;

import com.norvitra.talesoflink.ActivityGroupActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Replaces these natives under Robolectric; no touch reaches any engine.
 */
@Implements(ActivityGroupActivity.class)
public class ShadowActivityGroupActivity extends ShadowActivityGroup {
	@Implementation
	protected void setTouch(int type, int x, int y) {
		Engine.told("setTouch", type, x, y);
	}

	@Implementation
	protected void SetMainTouchOn() {
		Engine.told("SetMainTouchOn");
	}

	@Implementation
	protected void SetActivityJavaObject() {
		Engine.told("SetActivityJavaObject");
	}
}
