/*
 * Engine stand-in for HTTPConnectActivity's natives: records each call in Engine.
 */
package engine;

import com.norvitra.talesoflink.network.HTTPConnectActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces these natives under Robolectric; HTTPResult hands its response to no engine.
 */
@Implements(HTTPConnectActivity.class)
public class ShadowHTTPConnectActivity extends ShadowActivity {
	@Implementation
	protected void SetHTTPConnectJavaObject() {
		Engine.told("SetHTTPConnectJavaObject");
	}

	@Implementation
	protected void HTTPResult(boolean success, String response, int status, int errorType, int sendID, int size, byte[] data) {
		Engine.told("HTTPResult", success, response, status, errorType, sendID, size, data);
	}
}
