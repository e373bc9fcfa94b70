package obbetra.fpuemclgs.util;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.webserver.FeServletBase;

/**
 * Network state, HTTP clients and JSON requests to the app's servers.
 */
public class NetworkUtil {

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 60 * 1000;

	/** True when a network connection is up. */
	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns true when connected. Otherwise shows message in a dialog (a toast when context is not
	 * an activity) and returns false. The dialog's "retry" button runs onRetry, its "network
	 * settings" button opens the system's wireless settings, and "cancel" (or leaving the dialog)
	 * runs onCancel; either Runnable may be null.
	 */
	public static boolean showNetworkWarningIfPossibile(final Context context, String message,
			final Runnable onRetry, final Runnable onCancel) {
		if (isConnectedToNetwork(context))
			return true;
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			FeUtil.showToastSafeWay(message);
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tip);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.net_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onRetry != null)
					onRetry.run();
			}
		});
		builder.setNeutralButton(R.string.network_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} catch (ActivityNotFoundException e) {
					FeUtil.showToast(context, R.string.no_app_to_open);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancel != null)
					onCancel.run();
			}
		});
		dialog.show();
		return false;
	}

	/** A new HTTP client for http and https URLs, with connect and read timeouts. */
	public static DefaultHttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * A new HTTP client whose connection manager knows just the URL's scheme: plain sockets for
	 * http, certificate-checking SSL sockets for https.
	 */
	public static HttpClient getHttpClientBasedOnUrlType(String url) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		SchemeRegistry registry = new SchemeRegistry();
		if (url != null && url.toLowerCase().startsWith("https:")) {
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		} else {
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		}
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(cm, params);
	}

	/**
	 * POSTs json as the request body (application/json, UTF-8) to url and returns the reply's
	 * body as JSON, whatever the HTTP status (the servers put their verdict in a "Status" field).
	 * Returns null when the server cannot be reached or the reply is not a JSON object. headers,
	 * when not null, are added to the request. useHttps tells that url is an https address; the
	 * client is chosen from the URL itself.
	 */
	public static JSONObject postJsonThenGetResultJson(String url, Map<String, String> headers,
			JSONObject json, boolean useHttps) {
		return toJson(postForBody(url, headers, json, false));
	}

	/**
	 * Like postJsonThenGetResultJson, but returns the reply's body as text; null when the server
	 * cannot be reached or answers with a status other than 2xx.
	 */
	public static String postJsonThenGetResultString(String url, Map<String, String> headers,
			JSONObject json, boolean useHttps) {
		return postForBody(url, headers, json, true);
	}

	/**
	 * GETs url with the given headers (null for none) and returns the reply's body as JSON, or
	 * null when there is no reachable server or no JSON object in the reply.
	 */
	public static JSONObject getThenGetResultJson(String url, Map<String, String> headers,
			boolean useHttps) {
		try {
			return toJson(request(new HttpGet(url), headers, false));
		} catch (IllegalArgumentException e) {
			// not a valid URL
			return null;
		}
	}

	private static String postForBody(String url, Map<String, String> headers, JSONObject json,
			boolean only2xx) {
		HttpPost post;
		try {
			post = newPost(url, json);
		} catch (IllegalArgumentException e) {
			// not a valid URL
			return null;
		}
		return request(post, headers, only2xx);
	}

	private static HttpPost newPost(String url, JSONObject json) {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(json == null ? "{}" : json.toString(), "UTF-8");
		entity.setContentType("application/json; charset=utf-8");
		post.setEntity(entity);
		return post;
	}

	/** The reply body, or null on a connection failure (or, if only2xx, a non-2xx status). */
	private static String request(HttpRequestBase request, Map<String, String> headers,
			boolean only2xx) {
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet())
				request.setHeader(h.getKey(), h.getValue());
		}
		HttpClient client = getHttpClientBasedOnUrlType(request.getURI().toString());
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (only2xx && (status < 200 || status >= 300))
				return null;
			return body;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static JSONObject toJson(String body) {
		if (body == null)
			return null;
		try {
			return new JSONObject(body.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * This device's IPv4 address on its network (a site-local address, Wi-Fi first), as dotted
	 * text; null when it has none.
	 */
	public static String getLocalIpAddress() {
		String any = null;
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress())
						continue;
					String ip = addr.getHostAddress();
					if (ni.getName().startsWith("wlan") && addr.isSiteLocalAddress())
						return ip;
					if (any == null || (addr.isSiteLocalAddress() && !isSiteLocal(any)))
						any = ip;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return any;
	}

	private static boolean isSiteLocal(String ip) {
		try {
			return InetAddress.getByName(ip).isSiteLocalAddress();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the request's "Range: bytes=a-b" header and returns {start, end} with end exclusive
	 * (b + 1), clamped to the file's length: "a-" runs to the end of the file and "-n" is the last
	 * n bytes. It also puts the matching Content-Range header on the servlet's response.
	 */
	public static long[] getRangeTotalRead(FeServletBase servlet) {
		File file = servlet.getFile();
		long length = file != null && file.exists() ? file.length() : 0;
		long start = 0;
		long end = length;
		Header header = servlet.getHttpRequest().getFirstHeader("Range");
		if (header != null) {
			String value = header.getValue().trim();
			int eq = value.indexOf('=');
			String spec = eq >= 0 ? value.substring(eq + 1) : value;
			int comma = spec.indexOf(',');
			if (comma >= 0)
				spec = spec.substring(0, comma);
			spec = spec.trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					long n = Long.parseLong(spec.substring(1).trim());
					start = Math.max(0, length - n);
				} else if (dash > 0) {
					start = Long.parseLong(spec.substring(0, dash).trim());
					String last = spec.substring(dash + 1).trim();
					if (last.length() > 0)
						end = Math.min(length, Long.parseLong(last) + 1);
				}
			} catch (NumberFormatException e) {
				start = 0;
				end = length;
			}
		}
		if (start > end)
			start = end;
		if (servlet.getHttpResponse() != null && end > start) {
			servlet.getHttpResponse().setHeader("Content-Range",
					"bytes " + start + "-" + (end - 1) + "/" + length);
		}
		return new long[] { start, end };
	}
}
