/*
 * Creating a web view is posted to the main looper, so each test idles before reading. A created
 * view is found by id through SerchViewItem, starts at alpha 0 and is placed with FrameLayout
 * margins. A loading ProgressDialog stays up until the page finishes or the view is removed.
 * @Before clears Authoriz so a token set by another test cannot reach a view's headers.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norvitra.talesoflink.network.HTTPConnectActivity;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The sub view layer's web views, as the engine creates, moves and removes them. */
public class WebViewTest extends RunningApp {
	private SubViewActivity sub;

	@Before
	public void subView() {
		sub = child("TOS_SubViewActivity");
		HTTPConnectActivity.Authoriz = null;
	}

	private WebView web(int id) {
		return (WebView) sub.SerchViewItem(id).mView;
	}

	@Test
	public void aWebViewLoadsTheUrlWithItsHeadersBehindALoadingDialogThenFadesIn() {
		HTTPConnectActivity.Authoriz = "token";
		// Headers come as one string in which #,# separates name from value, so X-A#,#1 gives
		// header X-A with value 1. The token is added as Authorization and then cleared.
		sub.CreateWebView(3, "https://example.test/news", 10, 20, 300, 400, "X-A#,#1", false);
		idle();
		WebView view = web(3);
		ShadowWebView page = shadowOf(view);
		assertEquals("https://example.test/news", page.getLastLoadedUrl());
		assertEquals(Map.of("Authorization", "token", "X-A", "1"), page.getLastAdditionalHttpHeaders());
		assertNull(HTTPConnectActivity.Authoriz);
		assertEquals(Arrays.asList(10, 20, 300, 400), placed(view));
		assertEquals(0f, view.getAlpha(), 0f);
		// Robolectric's WebView takes no frame, so the size change that the layout gives is made here.
		((SubViewActivity.MyWebView) view).onSizeChanged(300, 400, 0, 0);
		// The size change is what starts the fade-in animation.
		assertNotNull(view.getAnimation());
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// With the last argument false the cancel button is hidden; the cancel test passes true to
		// show it.
		assertEquals(View.GONE, loading.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
		page.getWebViewClient().onPageFinished(view, "https://example.test/news");
		assertFalse(loading.isShowing());

		sub.CreateWebView(3, "http://example.test/next", 10, 20, 300, 400, "", false);
		idle();
		// The first view used up the token, so the second load carries no extra headers at all.
		assertEquals(Collections.emptyMap(), shadowOf(web(3)).getLastAdditionalHttpHeaders());
	}

	@Test
	public void aPathIsLookedUpInTheAssetsDataThenTheExternalData() {
		// A name found under the assets' Data folder loads from there. news/2.html is not there,
		// so it loads from the _Data folder under LocalData_Path.
		sub.CreateWebView(4, "page.html", 0, 0, 100, 100, "", false);
		sub.CreateWebView(5, "news/2.html", 0, 0, 100, 100, "", false);
		idle();
		assertEquals("file:///android_asset/Data/page.html", shadowOf(web(4)).getLastLoadedUrl());
		assertEquals(MainActivity.LocalData_Path + "/_Data/news/2.html", shadowOf(web(5)).getLastLoadedUrl());
	}

	@Test
	public void theLoadingDialogsCancelButtonTellsTheEngine() {
		sub.CreateWebView(3, "https://example.test/slow", 0, 0, 100, 100, "", true);
		idle();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		loading.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, Engine.args("OnWebViewCancel").size());
		assertFalse(loading.isShowing());
	}

	@Test
	public void linkTapsGoToTheEngineAndBackGoesBack() {
		sub.CreateWebView(3, "https://example.test/news", 0, 0, 100, 100, "", false);
		idle();
		WebView view = web(3);
		// Returning false lets the web view follow the link itself after the engine has been told
		// of it.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.test/link"));
		assertEquals(Arrays.asList("https://example.test/link", true), Arrays.asList(Engine.args("WebViewSelectLink").get(0)));
		// Robolectric's WebView dispatches no keys, so the back key goes to its key listener here.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is not consumed while the view has no history, so it goes on to the activity. Once
		// canGoBack is true it is consumed and calls goBack once.
		assertFalse(keys.onKey(view, KeyEvent.KEYCODE_BACK, back));
		shadowOf(view).setCanGoBack(true);
		assertTrue(keys.onKey(view, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
	}

	@Test
	public void htmlIsLoadedOverTheDocumentsHtmlFolder() {
		sub.CreateWebView_Data(6, "<p>hi</p>", 0, 0, 100, 100);
		idle();
		WebView view = web(6);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
		// html/ under LocalDocuments_Path is the base URL, so relative links in the HTML resolve
		// against that folder.
		assertEquals(Arrays.asList("file://" + MainActivity.LocalDocuments_Path + "/html/", "<p>hi</p>", "text/html"),
				Arrays.asList(loaded.baseUrl, loaded.data, loaded.mimeType));
		// A data page starts hidden and becomes fully opaque when the page finishes.
		assertEquals(0f, view.getAlpha(), 0f);
		shadowOf(view).getWebViewClient().onPageFinished(view, loaded.baseUrl);
		assertEquals(1f, view.getAlpha(), 0f);
	}

	@Test
	public void aWebViewIsMovedAndRemoved() {
		sub.CreateWebView(3, "https://example.test/news", 0, 0, 100, 100, "", false);
		idle();
		WebView view = web(3);
		sub.MoveWebView(3, 50, 60, 200, 120);
		idle();
		assertEquals(Arrays.asList(50, 60, 200, 120), placed(view));
		// Removing the view also closes its loading dialog, and SerchViewItem no longer finds the
		// id.
		sub.RemoveWebView(3);
		idle();
		assertNull(view.getParent());
		assertNull(sub.SerchViewItem(3));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static List<Integer> placed(View view) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		return Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height);
	}
}
