package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * 云端 HTTP 请求 (阻塞, 在子线程中调用)。
 * 返回 0 表示 HTTP 200, 响应体在 httpResponseResult; -1 服务器无响应或非 200, -2 协议错误,
 * -3 响应解析错误, -4 IO 错误。
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final int TIMEOUT = 15000;

	public String httpResponseResult = "";
	private Context context;

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		this.context = context;
	}

	/** method 为 "post"/"get" (不分大小写); params 为已拼好的 k=v&k=v, 原样作为请求体发送 */
	public int httpReq(String method, String url, String params) {
		if (!"post".equalsIgnoreCase(method)) {
			return httpGetReq(params == null || params.isEmpty() ? url : url + "?" + params);
		}
		return request("POST", url, params == null ? "" : params);
	}

	public int httpGetReq(String url) {
		return request("GET", url, null);
	}

	private int request(String method, String url, String body) {
		httpResponseResult = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, method + " " + url + " -> HTTP " + code);
				return -1;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				buf.write(b, 0, n);
			}
			in.close();
			httpResponseResult = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(buf.toByteArray())).toString();
			return 0;
		} catch (ConnectException | SocketTimeoutException e) {
			Logger.e(TAG, method + " " + url + ": " + e);
			return -1;
		} catch (MalformedURLException | ProtocolException e) {
			Logger.e(TAG, method + " " + url + ": " + e);
			return -2;
		} catch (CharacterCodingException e) {
			Logger.e(TAG, method + " " + url + ": " + e);
			return -3;
		} catch (IOException e) {
			Logger.e(TAG, method + " " + url + ": " + e);
			return -4;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean isNetworkConnected() {
		Context ctx = context != null ? context : PublicData.appContext;
		if (ctx == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
