/*
 * Common base for the HTTP request tasks: it holds the request settings and result fields, builds
 * the response handler before the background work and reports the result afterward. onPreExecute
 * runs on the main thread and creates response_handler, which each subclass passes to
 * HttpClient.execute in doInBackground. The handler records the status code, the body bytes and a
 * success or error message. onPostExecute then packs those fields into a Bundle and sends it as a
 * Message to ui_handler. The task must therefore be started with execute() so that the handler
 * exists before doInBackground runs.
 */
package com.norvitra.talesoflink.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.network.HTTPConnectActivity.Network_ErrorType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.scheme.Scheme;

/**
 * <pre>
 * HTTP通信を行うクラスの基底クラスです。
 * AsyncTaskを継承します。
 * 通信はAsyncTaskで並列処理を行います。
 *
 * 使い方<br>
 * 1. コンストラクタに引数を指定して生成する。<br>
 * 2. execute()を呼ぶ。<br>
 *    ※　リクエストヘッダーに追加する場合は、コンストラクタ引数で指定する。<br>
 * 3. 結果はui_handlerへMessageで通知される。<br>
 * </pre>
 */
public abstract class HttpTaskBase extends AsyncTask<Void, Void, Void> {
	protected String request_encoding = "UTF-8";		// リクエスト文字コード
	protected String response_encoding = "UTF-8";		// レスポンス文字コード

	protected HTTPConnectActivity parent_activity = null;
	protected String send_url = null;					// SendするURL
	protected Handler ui_handler = null;				// 返ってきたことを知らせるUIスレッドハンドラ
	protected byte[] send_param = null;					// リクエストボディ
	/**
	 * Holds the whole response body read by the handler; stays null when the response has no
	 * entity or no response arrived.
	 */
	protected byte[] http_ret_data = null;				// リターンデータ(byte)
	protected int http_ret_size = 0;					// リターンデータサイズ
	protected ResponseHandler response_handler = null;	// カスタムレスポンスハンドラ

	protected String http_err_msg = null;				// 通信エラーメッセージ
	/**
	 * Set only for status 200 or 204, and then to an empty string rather than to the body text.
	 */
	protected String http_ret_msg = null;				// 通信成功時にセットされる文字列
	/**
	 * Starts as Succeed and changes only on an error path, so a 200 response leaves it as it was.
	 */
	protected HTTPConnectActivity.Network_ErrorType err_type = HTTPConnectActivity.Network_ErrorType.Succeed;		// 通信エラータイプ
	protected int timeout_msec;							// タイムアウト値

	protected int sendID;						// 送信ID

	protected String requestHeader = null;		// リクエストヘッダー

	protected String LogType = "base";					// デバッグログから検索されるタイプ

	/**
	 * コンストラクタ
	 * @param activity		呼び出し元となるアクティビティ
	 * @param url			呼びたいURL
	 * @param params		HTTPリクエスト本文(nullの場合はリクエスト本文無し)
	 * @param hdl			非同期処理後の結果を受け取るハンドラ
	 * @param timeout_msec	タイムアウト時間[ms]
	 * @param sendID		送信ID
	 * @param reqHeader		"#,#"区切りの名前と値の並びからなるリクエストヘッダー
	 * @param MyScheme		https接続時に登録するスキーム
	 */
	public HttpTaskBase(HTTPConnectActivity activity, String url, byte[] params, Handler hdl, int timeout_msec, int sendID, String reqHeader, Scheme MyScheme) {
		parent_activity			= activity;
		send_url				= url;
		ui_handler				= hdl;
		send_param				= params;
		this.timeout_msec		= timeout_msec;							// タイムアウト処理
		err_type				= Network_ErrorType.Succeed;			// 通信成功にセットしておく

		this.sendID				= sendID;
		this.requestHeader		= reqHeader;		 					// リクエストヘッダー
		this.m_MyScheme			= MyScheme;
	}

	/**
	 * Written by the response handler; stays 0 when no response was received, as on a malformed
	 * URL or an I/O failure.
	 */
	protected int status_coad;

	/**
	 * doInBackgroundを継承先クラスでオーバーライドする処理
	 */
	protected abstract Void doInBackground(Void... p);

	/**
	 * doInBackgroundメソッドの後に実行されるメソッド。
	 * メインスレッドで実行される。
	 * 通信時のエラー情報などをメインスレッドへ引き渡す。
	 */
	@Override
	protected void onPostExecute(Void p)
	{
		// データをバンドルする。
		Message ui_msg = new Message();
		Bundle bundle = new Bundle();

		// An error message takes priority: a 404 sets both a message and a captured body, and the
		// bundle reports failure with "404 Not Found" as its text.
		if (http_err_msg != null) {
			bundle.putBoolean("http_post_success", false);
			bundle.putString("http_response", http_err_msg);
		} else {
			bundle.putBoolean("http_post_success", true);
			bundle.putString("http_response", http_ret_msg);		// 成功時はresponse_handlerで取得した文字列
		}
		bundle.putInt("status_coad", status_coad);
		// The enum is sent as its ordinal, so receivers map the int back through
		// Network_ErrorType's declared order.
		bundle.putInt("http_error_type", err_type.ordinal());		// エラータイプをバンドルする。
		bundle.putInt("sendID", sendID);

		bundle.putInt("http_ret_size", http_ret_size);
		// The body is bundled only when one was read, while http_ret_size is always included and
		// is 0 in that case.
		if (http_ret_data != null) {
			bundle.putByteArray("http_ret_data", http_ret_data);
		}

		ui_msg.setData(bundle);
		// sendMessage is called on ui_handler without a null check, so the handler passed to the
		// constructor must be non-null.
		ui_handler.sendMessage(ui_msg);		// メインスレッドへハンドラ経由で送信
	}

	/**
	 * doInBackground処理前に実行される箇所。
	 * メインスレッドで実行される。
	 */
	@Override
	protected void onPreExecute() {

		// レスポンスハンドラーの生成
		response_handler = new ResponseHandler() {

		// The whole entity is read into memory before the status is examined, so bodies of error
		// responses are kept too.
		@Override
		public Void handleResponse(final HttpResponse response) throws IOException {
			DebugLog.d(LogType, "レスポンスコード：" + response.getStatusLine().getStatusCode());
			status_coad = response.getStatusLine().getStatusCode();

			// データがあれば
			if(response.getEntity() != null ) {
				ByteArrayOutputStream os;
				InputStream is;
				// 結果をStreamに受け取り
				// バッファ読みします。
				is = response.getEntity().getContent();
				os = new ByteArrayOutputStream();
				// Reads chunks of up to 4096 bytes until read returns -1; a 10000-byte body might
				// arrive as 4096, 4096 and 1808 bytes.
				byte[] buffer = new byte[4096];
				for (;;) {
				int rsize = is.read(buffer);
					if (rsize > -1) {
						os.write(buffer, 0, rsize);
					} else {
						break;
					}
				}
				http_ret_data = os.toByteArray();								// バイト配列に変換
				int size = http_ret_data.length;
				DebugLog.d(LogType, "size:" + size);
				http_ret_size = size;
			}

			switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_NOT_FOUND:
					// 存在しない場合
					DebugLog.d(LogType, "存在しない");
					http_err_msg = "404 Not Found";						// エラー設定
					err_type = Network_ErrorType.NotFound;			// エラータイプもセットする
					break;
				// Only 200 and 204 count as success; every other status, including 2xx codes such
				// as 201, goes to default and is reported as Failed.
				case HttpStatus.SC_OK:
					// 成功時
					DebugLog.d(LogType, "レスポンス取得に成功");
					http_ret_msg = "";					// 文字列をセットする
					break;
				case HttpStatus.SC_NO_CONTENT:
					DebugLog.d(LogType, "成功");
					// For 204, any body is replaced by a four-byte array, and the size is reported
					// as 0.
					http_ret_data = new byte[4];							// 空データにする
					http_ret_size = 0;
					http_ret_msg = "";									// 文字列をセットする
					break;
				default:
					DebugLog.d(LogType, "通信エラー");
					http_err_msg = "通信エラーが発生";
					err_type = Network_ErrorType.Failed;			// エラータイプもセットする
					break;
				}
				// client.execute returns this null; the subclasses ignore that value and read the
				// fields instead.
				return null;
			}
		};

	}

	protected Scheme m_MyScheme;
}
