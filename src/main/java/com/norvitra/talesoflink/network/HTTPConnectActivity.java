/*
 * onCreate registers this object with the native side, after which the engine may call the verb
 * methods from its own thread. Each call builds a fresh task holding ui_handler and the engine's
 * sendID, and start defers its execute to the UI thread, so the verb method returns at once.
 * Messages that reach ui_handler are unpacked on the main thread into one native HTTPResult call,
 * where sendID tells the engine which request answered.
 */
package com.norvitra.talesoflink.network;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the engine's HTTP requests. The engine calls one method per verb from its own thread; each
 * starts the matching task on the UI thread, and every result goes back through HTTPResult.
 */
public class HTTPConnectActivity extends Activity {

	/**
	 * The engine receives the ordinal.
	 */
	public enum Network_ErrorType {
		/**
		 * The ordinals are Succeed 0, Failed 1, TimeOut 2 and NotFound 3, so inserting or
		 * reordering constants changes the codes the engine sees.
		 */
		Succeed,
		Failed,
		TimeOut,
		NotFound
	}

	/**
	 * Access token set by the engine. SubViewActivity adds it once to the next web view's headers
	 * and clears it.
	 */
	public static String Authoriz = null;

	// Passes the result Bundle of each task on to the engine.
	protected Handler ui_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Keys must match the ones put into the Bundle exactly, misspellings included. A
			// missing key reads as false, null or 0.
			Bundle bundle = msg.getData();
			HTTPResult(
					bundle.getBoolean("http_post_success"),
					bundle.getString("http_response"),
					bundle.getInt("status_coad"),
					bundle.getInt("http_error_type"),
					bundle.getInt("sendID"),
					bundle.getInt("http_ret_size"),
					bundle.getByteArray("http_ret_data"));
		}
	};

	private native void SetHTTPConnectJavaObject();

	private native void HTTPResult(boolean success, String response, int status, int errorType, int sendID, int size, byte[] data);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs during the group's start. StartTest expects it second among the registrations the
		// engine sees.
		SetHTTPConnectJavaObject();
	}

	public void HttpGet(String url, int timeout_msec, int sendID, String requestHeader) {
		// GET and DELETE tasks take no body. The other verbs pass the engine's bytes through
		// unchanged.
		start(new HttpGetTask(this, url, ui_handler, timeout_msec, sendID, requestHeader, null));
	}

	public void HttpPost(String url, byte[] body, int timeout_msec, int sendID, String requestHeader) {
		start(new HttpPostTask(this, url, body, ui_handler, timeout_msec, sendID, requestHeader, null));
	}

	public void HttpPut(String url, byte[] body, int timeout_msec, int sendID, String requestHeader) {
		start(new HttpPutTask(this, url, body, ui_handler, timeout_msec, sendID, requestHeader, null));
	}

	public void HttpPatch(String url, byte[] body, int timeout_msec, int sendID, String requestHeader) {
		start(new HttpPatchTask(this, url, body, ui_handler, timeout_msec, sendID, requestHeader, null));
	}

	public void HttpDelete(String url, int timeout_msec, int sendID, String requestHeader) {
		start(new HttpDeleteTask(this, url, ui_handler, timeout_msec, sendID, requestHeader, null));
	}

	// AsyncTask.execute belongs on the UI thread.
	protected void start(final HttpTaskBase task) {
		// Until the main looper runs this Runnable the request has not started, so HTTPResult
		// always comes after the verb call has returned.
		runOnUiThread(new Runnable() {
			public void run() {
				task.execute();
			}
		});
	}
}
