/*
 * Keeps process-wide login state in static fields and logs a user into two servers with form
 * POSTs. Callers must set the username and password first, because both login methods post mUser
 * and mPwd. Each login builds a new DefaultHttpClient, finds the JSESSIONID cookie in that
 * client's cookie store, and turns it into a Cookie header that addCookie or addXotesCookie later
 * attach to requests. XotesloginUser also keeps the response body as the token, read through
 * HttpHelper.request. Both report success only for a status below 400 with no exception.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	/**
	 * Both clients are null until the matching login runs, and each login replaces its client with
	 * a fresh instance.
	 */
	private static DefaultHttpClient mClient = null;
	private static DefaultHttpClient mXotesClient = null;
	private static Header mCookie = null;
	private static Header mXotesCookie = null;
	private static Cookie mXotesCookieCookie = null;
	private static String mUser = null;
	private static String mPwd = null;
	private static String mToken = null;

	public static void setUsername(String u) {
		mUser = u;
	}

	public static String getToken() {
		return mToken;
	}

	public static void setPassword(String u) {
		mPwd = u;
	}

	public static String getUsername() {
		return mUser;
	}

	public static String getPassword() {
		return mPwd;
	}

	public static Header getCookie() {
		return mCookie;
	}

	public static Header getXotesCookie() {
		return mXotesCookie;
	}

	public static Cookie getXotesCookieCookie() {
		return mXotesCookieCookie;
	}

	public static DefaultHttpClient getClient() {
		return mClient;
	}

	public static DefaultHttpClient getXotesClient() {
		return mXotesClient;
	}

	/**
	 * Adds nothing until loginUser has found a JSESSIONID cookie, so requests made before that go
	 * out without a session header.
	 */
	public static void addCookie(HttpRequest req) {
		if (mCookie != null) {
			Log.i("Fataphat", "Setting Header");
			req.addHeader(mCookie);
		}
	}

	public static void addXotesCookie(HttpRequest req) {
		if (mXotesCookie != null) {
			Log.i("Fataphat", "Setting Header");
			req.addHeader(mXotesCookie);;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean XotesloginUser() {

		// status starts at 1 and becomes 0 only on a response below 400. Any Throwable, including
		// the RuntimeException from HttpHelper.request, is caught and the method returns false.
		int status = 1;
		
		String xotesHost = "xotes.example/mportal";
		String xotesLink = "/xotesAdmin";

		try {
			//Login to Xotes
			String poststring = "https://" + xotesHost + xotesLink
					+ "?action=Submit";
			HttpPost post = new HttpPost(poststring);

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("username", mUser));
			postParams.add(new BasicNameValuePair("password", mPwd));
			postParams.add(new BasicNameValuePair("type", "mo_andr_app"));
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			Log.d("Fataphat","Done XotesloginUser");
			mXotesClient = new DefaultHttpClient();
			HttpResponse xRes = mXotesClient.execute(post);
			Log.d("Fataphat","Reosp: " + xRes.getStatusLine().toString());

			// Codes below 400 count as success, so a redirect such as 302 also stores the token
			// and cookie.
			if (xRes.getStatusLine().getStatusCode() < 400) {
					String xnString = HttpHelper.request(xRes);

					mToken = xnString;
					org.apache.http.client.CookieStore cookieStore = mXotesClient
							.getCookieStore();

					List<Cookie> cookies = cookieStore.getCookies();
					for (int i = 0; i < cookies.size(); i++) {
						Cookie cookie = cookies.get(i);
						Log.i("Fataphat", "cookie Name" + cookie.getName());
						if (cookie.getName().equals("JSESSIONID")) {
							mXotesCookieCookie = cookies.get(i);
							// The header value takes the form JSESSIONID=value; expires=date,
							// using the expiry as the cookie store holds it; the loop stops at the
							// first match.
							String cookieVal = cookie.getName() + "="
									+ cookie.getValue() + "; expires="
									+ cookie.getExpiryDate();
							Log.i("Fataphat", "cookie Name: " + cookie.getName());
							Log.i("Fataphat",
									"cookie Expiry: "
											+ cookie.getExpiryDate());
							mXotesCookie = new BasicHeader("Cookie", cookieVal);
							Log.i("Fataphat", "cookieHeader Name: "
									+ mXotesCookie.getName());
							break;
						}
					}
				status = 0;
			} else {
				status = 1;
			}
		} catch (Throwable t) {
			Log.e("Fataphat", "Exception in updateStatus()", t);
		}
		return status == 0;
	}

	public static boolean loginUser() {
		int status = 1;
		String ftftHost = "203.0.113.10:8080/mportal";
		String ftftLink = "/ftft/ftftAdmin";
		String action = "?action=Submit&device=mapp&type=ajax";

		try {
			String poststring = "https://" + ftftHost + ftftLink + action;
			HttpPost post = new HttpPost(poststring);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("username", mUser));
			postParams.add(new BasicNameValuePair("password", mPwd));

			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			Log.d("Fataphat", "Done");
			mClient = new DefaultHttpClient();
			HttpResponse res = mClient.execute(post);
			Log.d("Fataphat", "Resp:" + res);
			// Unlike the other login, the cookie is read before the status is checked, so a
			// failing response can still set mCookie while the method returns false.
			org.apache.http.client.CookieStore cookieStore = mClient
					.getCookieStore();

			List<Cookie> cookies = cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				Log.i("Fataphat", "cookie Name" + cookie.getName());
				if (cookie.getName().equals("JSESSIONID")) {
					String cookieVal = cookie.getName() + "="
							+ cookie.getValue() + "; expires="
							+ cookie.getExpiryDate();
					mCookie = new BasicHeader("Cookie", cookieVal);
					break;
				}
			}
			if (res.getStatusLine().getStatusCode() < 400) {
				status = 0;
			}
		} catch (Throwable t) {
			Log.e("Fataphat", "Exception in updateStatus()", t);
		}
		return status == 0;
	}

	public static class HttpHelper {

		/**
		 * Reads the whole entity as text and adds a newline after every line, so a body of abc
		 * comes back as abc plus a newline. Any read failure is rethrown as a RuntimeException,
		 * and the stream is closed in finally.
		 */
		public static String request(HttpResponse response) {
			String result = "Error";
			InputStream in = null;
			try {
				in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line + "\n");
				}
				in.close();
				result = str.toString();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
				}
			}
			return result;
		}
	}

}
