/*
 * Host glue, not the engine: on SDK 35, LocalActivityManager.startActivity asks this hidden class
 * about the intent and fails under Robolectric. No intent of this app is an SDK sandbox activity.
 */
package engine;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// False for every intent, which goes unexamined; the platform class inspects the intent.
		return false;
	}
}
