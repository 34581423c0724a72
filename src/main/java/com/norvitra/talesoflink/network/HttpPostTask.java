/*
 * Sends an HTTP POST request with an optional byte body from a background thread, leaving the
 * result in HttpTaskBase's shared fields. The URL is validated first. Header pairs from the "#,#"
 * string are then set, send_param is wrapped as the body, and the custom scheme is registered for
 * https. Timeouts are applied before execution through the response handler from onPreExecute. Any
 * error message and type, whether from here or from the handler, are delivered to the UI handler
 * by onPostExecute.
 */
package com.norvitra.talesoflink.network;

import android.os.Handler;

import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.network.HTTPConnectActivity.Network_ErrorType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpPostTask extends HttpTaskBase {

	public HttpPostTask(HTTPConnectActivity activity, String url, byte[] params, Handler hdl, int timeout_msec, int sendID, String requestHeader, Scheme MyScheme) {
		super(activity, url, params, hdl, timeout_msec, sendID, requestHeader, MyScheme);
		LogType = "posttest";

		parent_activity			= activity;
		send_url				= url;
		ui_handler				= hdl;
		send_param				= params;
		this.timeout_msec		= timeout_msec;							// タイムアウト処理
		err_type				= Network_ErrorType.Succeed;			// 通信成功にセットしておく

		this.sendID				= sendID;
		this.requestHeader		= requestHeader;		 				// リクエストヘッダー
		this.m_MyScheme			= MyScheme;
	}

	@Override
	protected Void doInBackground(Void... p) {
		URI myURI = null;
		try {
			myURI = new URI(send_url);
			DebugLog.d(LogType, "URLはOK");
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
			http_err_msg = "不正なURL";
			err_type = Network_ErrorType.Failed;
			// Ends early on a bad URL, so onPostExecute reports failure with status_coad 0.
			return null;
		}

		// CONNECT : HttpPost
		HttpPost httpObj = new HttpPost(myURI);

		// RequestHeader
		if (requestHeader != null && requestHeader.length() > 0) {
			// For example, "Content-Type#,#application/json" yields one header; a string with no
			// separator yields one element and sets nothing.
			String stArray[] = requestHeader.split("#,#");
			if (stArray != null) {
				for (int i = 0; i + 1 < stArray.length; i += 2) {
					DebugLog.d(LogType, "RequestHeader:" + stArray[i] + ":" + stArray[i + 1]);
					httpObj.setHeader(stArray[i], stArray[i + 1]);
				}
			}
		}

		// BODY
		if (send_param != null && send_param.length > 0) {
			// The body is attached only for a non-empty array; otherwise POST is sent without an
			// entity.
			ByteArrayEntity sendBody = new ByteArrayEntity(send_param);
			httpObj.setEntity(sendBody);
		}
		DefaultHttpClient client = new DefaultHttpClient();

		if (m_MyScheme != null && send_url.startsWith("https://")) {
			client.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
		}

		// タイムアウトを設定する。
		HttpParams hparams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(hparams, timeout_msec);
		HttpConnectionParams.setSoTimeout(hparams, timeout_msec);

		DebugLog.d(LogType, "POST開始");
		try {
			// カスタムレスポンスハンドラーを作ってから実行
			client.execute(httpObj, response_handler);
		} catch (org.apache.http.client.ClientProtocolException cpe) {
			cpe.printStackTrace();
			http_err_msg = "プロトコルのエラー";
			// A ClientProtocolException is reported with the TimeOut type, the same as an I/O
			// failure.
			err_type = Network_ErrorType.TimeOut;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			http_err_msg = "IOエラー";
			err_type = Network_ErrorType.TimeOut;
		}

		// Connections are released on both the success and the caught-error paths.
		client.getConnectionManager().shutdown();
		return null;
	}
}
