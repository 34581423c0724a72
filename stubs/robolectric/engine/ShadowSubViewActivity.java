/*
 * Engine stand-in for SubViewActivity's natives: records each call in Engine; WebViewSelectLink
 * answers false, so the web view loads the link itself.
 */
package engine;

import com.norvitra.talesoflink.SubViewActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SubViewActivity.class)
public class ShadowSubViewActivity extends ShadowActivity {
	@Implementation
	protected boolean WebViewSelectLink(String url, boolean back_button) {
		Engine.told("WebViewSelectLink", url, back_button);
		return false;
	}

	@Implementation
	protected void TextViewEdit(int id, String str, boolean close_focus) {
		Engine.told("TextViewEdit", id, str, close_focus);
	}

	@Implementation
	protected void OnWebViewCancel() {
		Engine.told("OnWebViewCancel");
	}

	@Implementation
	protected void SetViewActivityJavaObject() {
		Engine.told("SetViewActivityJavaObject");
	}
}
