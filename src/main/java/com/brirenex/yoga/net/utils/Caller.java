/*
 * Sends HTTP GET, form POST and multipart POST requests and returns the reply either as a string
 * or as a stream. It also parses an XML stream with SAX and downloads a URL to a file. Several
 * methods go through a shared client and an optional in-memory request cache, both held in static
 * fields that set installs, so set must run before those methods are called. Only GET results are
 * read from or stored in that cache, keyed by URL. Most network and protocol failures are wrapped
 * as WSError, and a POST that gets a non-200 status returns null instead of throwing.
 */
package com.brirenex.yoga.net.utils;

import android.util.Log;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.utils.L;

import com.brirenex.yoga.utils.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Caller {

	/**
	 * Stays null until set is called; while it is null, GETs neither read from nor write to any
	 * cache.
	 */
	private static RequestCache requestCache = null;

	/**
	 * The shared client installed by set. Methods use it without a null check, so set must have
	 * run first.
	 */
	private static HttpClient httpClient = null;

	private MyApplication app;

	/**
	 * Returns null without touching the cache when isCache is false or no cache is installed,
	 * which sends the caller to the network.
	 */
	private static String getDataByCache(String url, boolean isCache) {
		String data = null;
		if (requestCache != null && isCache) {
			data = requestCache.getStrData(url);
			if (data != null) {
				Log.d(MyApplication.TAG, "Caller.doGet [cached] " + url);
			}
		}
		return data;
	}

	/**
	 * Returns the stream stored earlier under this exact url, rewound to its start, or null if
	 * there is no cache or no entry.
	 */
	private static InputStream getStreamDataByCache(String url) {
		InputStream data = null;
		if (requestCache != null) {
			data = requestCache.getStreamData(url);
			if (data != null) {
				((ByteArrayInputStream) data).reset();
			}
		}
		return data;
	}

	/**
	 * Post module
	 */
	public static InputStream getInputStreamByPost(String url,
			HashMap<String, String> mapParms) throws WSError {
		try {
			InputStream result = null;
			HttpClient httpclient = httpClient;
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// mapParms must not be null here; a null map throws inside the try and comes back as a
			// WSError.
			for (Map.Entry<String, String> m : mapParms.entrySet()) {
				postParameters.add(new BasicNameValuePair(m.getKey(), m
						.getValue()));
			}
			// The pairs are form-encoded as UTF-8, so a key a with the value "x y" is sent as
			// a=x+y.
			HttpEntity entity = new UrlEncodedFormEntity(postParameters,
					HTTP.UTF_8);

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);

			// Any status other than 200 returns null, and the response body is left unread.
			if (response.getStatusLine().getStatusCode() == 200) {
				// The returned stream is the live response body, and the caller is responsible for
				// reading and closing it.
				result = response.getEntity().getContent();
				// Only the stream object is logged here, not the body text.
				L.i(MyApplication.TAG, "post result:" + result);
			}
			return result;
		} catch (ClientProtocolException e) {
			throw new WSError(e);
		} catch (IOException e) {
			throw new WSError(e);
		} catch (Exception e) {
			throw new WSError(e);
		}
	}

	/**
	 * Sends each map entry as one named part of a multipart body instead of as a form field.
	 * Otherwise it behaves like getInputStreamByPost, including null on a non-200 status.
	 */
	public static InputStream getInputStreamByPostPart(String url,
			HashMap<String, ContentBody> mapParms) throws WSError {
		try {
			InputStream result = null;
			HttpClient httpclient = httpClient;
			HttpPost httppost = new HttpPost(url);
			MultipartEntity mpEntity = new MultipartEntity();
			for (Map.Entry<String, ContentBody> m : mapParms.entrySet()) {
				mpEntity.addPart(m.getKey(), m.getValue());
			}
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = response.getEntity().getContent();
				L.i(MyApplication.TAG, "post result:" + result);
			}
			return result;
		} catch (ClientProtocolException e) {
			throw new WSError(e);
		} catch (IOException e) {
			throw new WSError(e);
		} catch (Exception e) {
			throw new WSError(e);
		}
	}

	/**
	 * A 200 body is cached by url in memory, so a hit returns the stream object stored by an
	 * earlier call, read again from its start.
	 */
	public static InputStream getInputStreamByGet(String url) throws WSError {
		InputStream data = getStreamDataByCache(url);
		if (data == null) {
			HttpGet httpGet = null;
			try {
				// A url that already parses as a URI is used as it is. Otherwise spaces become '+'
				// and HttpGet parses the string itself; if that string is still invalid, the
				// constructor's exception is not wrapped.
				URI encodedUri = new URI(url);
				httpGet = new HttpGet(encodedUri);
			} catch (URISyntaxException e) {
				String encodedUrl = url.replace(' ', '+');
				httpGet = new HttpGet(encodedUrl);
				e.printStackTrace();
			}
			try {

				HttpResponse httpResponse;
				try {
					// Any entity, including an error body, is returned; only a 200 body is cached.
					httpResponse = httpClient.execute(httpGet);
				} catch (UnknownHostException e) {
					throw new WSError(e);
				} catch (SocketException e) {
					throw new WSError(e);
				}
				HttpEntity httpEntity = httpResponse.getEntity();
				// With no entity, data stays null and nothing is cached.
				if (httpEntity != null) {
					data = httpEntity.getContent();
					if (requestCache != null && httpResponse.getStatusLine().getStatusCode() == 200) {
						// The whole body is buffered in memory so the cached stream can be reset
						// and read again by later cache hits.
						data = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
						requestCache.put(url, data);
					}
				}
			} catch (ClientProtocolException e) {
				throw new WSError(e);
			} catch (IOException e) {
				throw new WSError(e);
			}
			Log.d(MyApplication.TAG, "Caller.doGet " + url);
		}
		return data;
	}

	/**
	 * Builds a new default client on every call instead of using the shared one. A null map is
	 * accepted and sends an empty form body.
	 */
	public static String getStrByPost(String url, HashMap<String, String> mapParms)
			throws WSError {
		try {
			String result = null;
			HttpClient httpclient = new DefaultHttpClient();
			L.i(MyApplication.TAG,"getStrByPost url:"+url);
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			if (mapParms != null) {
				for (Map.Entry<String, String> m : mapParms.entrySet()) {
					postParameters.add(new BasicNameValuePair(m.getKey(), m
							.getValue()));
				}
			}

			HttpEntity entity = new UrlEncodedFormEntity(postParameters,
					HTTP.UTF_8);
			L.i(MyApplication.TAG, "getStrByPost postParameters:" + postParameters);
			L.i(MyApplication.TAG, "getStrByPost entity:" + entity);
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			L.i(MyApplication.TAG, "getStrByPost response:" + response);
			int code = response.getStatusLine().getStatusCode();
			L.i(MyApplication.TAG, "getStrByPost code:" + code);
			if (code == 200) {
				// A 200 body is decoded as UTF-8 text.
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				L.i(MyApplication.TAG, "getStrByPost result:" + result);
			}
			return result;
		} catch (ClientProtocolException e) {
			throw new WSError(e);
		} catch (IOException e) {
			throw new WSError(e);
		} catch (Exception e) {
			throw new WSError(e);
		}
	}

	/**
	 * Behaves like getStrByPost, but builds a pooled client through getNewHttpClient on each call.
	 */
	public static String getStringByPost(String url, HashMap<String, String> mapParms)
			throws WSError {
		try {
			String result = null;
			HttpClient httpclient = getNewHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			if (mapParms != null) {
				for (Map.Entry<String, String> m : mapParms.entrySet()) {
					postParameters.add(new BasicNameValuePair(m.getKey(), m
							.getValue()));
				}
			}

			HttpEntity entity = new UrlEncodedFormEntity(postParameters,
					HTTP.UTF_8);

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				L.i(MyApplication.TAG, "post result:" + result);
			}

			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new WSError(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WSError(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new WSError(e);
		}
	}

	/**
	 * Builds a client that speaks HTTP/1.1 with UTF-8 content, using a thread-safe pool that
	 * registers http on port 80 and https on port 443 with the default SSL factory. If any step
	 * throws, it falls back to a plain default client.
	 */
	public static HttpClient getNewHttpClient() {
		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
			return client;

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Sends each map entry as a part of a multipart body through the shared client. mapParms must
	 * not be null.
	 */
	public static String getStrByPostPart(String url,
			HashMap<String, ContentBody> mapParms) throws WSError {
		try {
			String result = null;
			HttpClient httpclient = httpClient;

			HttpPost httppost = new HttpPost(url);
			MultipartEntity mpEntity = new MultipartEntity();
			for (Map.Entry<String, ContentBody> m : mapParms.entrySet()) {
				mpEntity.addPart(m.getKey(), m.getValue());
			}

			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				L.i(MyApplication.TAG, "post result:" + result);
			}
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new WSError(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WSError(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new WSError(e);
		}
	}

	/**
	 * Either map may be null. Every body in a list becomes its own part under the same name, so a
	 * key img with three bodies sends three parts, each named img.
	 */
	public static String getStrByPostPart(String url, HashMap<String, ContentBody> mapParms, HashMap<String, ArrayList<ContentBody>> fileListMap) throws WSError {
		try {
			String result = null;
			HttpClient httpclient = httpClient;

			HttpPost httppost = new HttpPost(url);
			MultipartEntity mpEntity = new MultipartEntity();
			if(mapParms!=null){
				for (Map.Entry<String, ContentBody> m : mapParms.entrySet()) {
					mpEntity.addPart(m.getKey(), m.getValue());
				}
			}
			if(fileListMap!=null){
				// Parts from fileListMap come after all the parts from mapParms.
				for (Map.Entry<String, ArrayList<ContentBody>> m : fileListMap.entrySet()) {
					String fileName = m.getKey();
					for(ContentBody contentBody :  m.getValue()) {
						mpEntity.addPart(fileName, contentBody);
					}
				}
			}

			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				L.i(MyApplication.TAG, "post result:" + result);
			}
			return result;
		} catch (ClientProtocolException e) {
			throw new WSError(e);
		} catch (IOException e) {
			throw new WSError(e);
		} catch (Exception e) {
			throw new WSError(e);
		}
	}

	/**
	 * Appends parmMap to url as a query string and fetches the result via GET.
	 */
	public static String getStrByGet(String url, HashMap<String, String> parmMap,
			boolean isCache) throws WSError {
		// parmMap must not be null. Keys and values are URL-encoded as UTF-8 and appended in
		// HashMap order rather than insertion order.
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append("?");
		try {
			for (Map.Entry<String, String> entry : parmMap.entrySet()) {
				sb.append(URLEncoder.encode(entry.getKey(), HTTP.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), HTTP.UTF_8) + "&");
			}
		} catch (UnsupportedEncodingException e) {
			throw new WSError(e);
		}
		// Drops the last character, which is the trailing '&', or the '?' itself when the map is
		// empty. For example, url a with {k: v} becomes "a?k=v&" and then "a?k=v", while an empty
		// map gives just "a".
		String newUrl = sb.toString().substring(0, sb.toString().length() - 1);
		L.i("TAG", "newUrl=" + newUrl);
		return getStrByGet(newUrl, isCache);
	}

	/**
	 * When isCache is true it checks the cache first and, on a miss, fetches through the shared
	 * client. When isCache is false it skips the cache, makes the URL unique and uses a new
	 * client.
	 */
	public static String getStrByGet(String url, boolean isCache) throws WSError {
		String data = getDataByCache(url, isCache);
		if (data == null) {
			HttpGet httpGet = null;
			try {
				if (!isCache) {
					// append a timestamp so that no cached response is returned
					if (url.contains("?")) {
						// For example, "x?a=1" becomes "x?a=1&random=" followed by the current
						// milliseconds, while "x" becomes "x?random=" followed by the same value.
						url = url + "&random=" + System.currentTimeMillis();
					} else {
						url = url + "?random=" + System.currentTimeMillis();
					}

					Log.d(MyApplication.TAG, "new url=" + url);
				}
				URI encodedUri = new URI(url);
				httpGet = new HttpGet(encodedUri);
			} catch (URISyntaxException e) {
				throw new WSError(e);
			}
			try {
				HttpResponse httpResponse;
				try {
					if (!isCache) {
						Log.d(MyApplication.TAG, "normal request");
						// Each uncached request builds its own client with 10-second timeouts,
						// separate from the shared one.
						HttpClient httpClient = createHttpClient();
						httpResponse = httpClient.execute(httpGet);
					} else {
						Log.d(MyApplication.TAG, "cache!!!!!!!!");
						httpResponse = httpClient.execute(httpGet);
					}

				} catch (UnknownHostException e) {
					throw new WSError(e);
				} catch (SocketException e) {
					throw new WSError(e);
				}
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					// Any entity is read and returned whatever the status code, so the body of an
					// error page also comes back as data.
					data = EntityUtils.toString(httpEntity, HTTP.UTF_8);
					L.d("data", data);
					if (isCache && requestCache != null) {
						Log.d(MyApplication.TAG, "getStrByGet put to requestCache");
						// Cached mode never appends the random parameter, so the cache key is
						// exactly the url that later calls look up.
						requestCache.put(url, data);
					}
				}
			} catch (ClientProtocolException e) {
				// Protocol and read failures are only logged here, so the method returns null
				// instead of throwing.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(MyApplication.TAG, "Caller.doGet " + url);
		}
		return data;
	}

	/**
	 * Both the connect timeout and the socket read timeout are 10000 ms.
	 */
	public static HttpClient createHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				10000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		return httpClient;
	}

	/**
	 * Reads the whole body line by line with the platform default charset and joins the lines with
	 * no separator, so line breaks are lost. The status code is not checked. A failure is logged,
	 * and whatever was read so far is returned, which may be an empty string.
	 */
	public static String getStrResult(String url) {
		HttpGet httpGet = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();

		StringBuilder stringBuilder = new StringBuilder();

		try {
			HttpResponse response = client.execute(httpGet);

			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent(); // 获取输入流
			// The reader is not closed here; shutting down the connection manager below releases
			// the stream.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the connection and with it the response stream.
			client.getConnectionManager().shutdown();
		}
		return stringBuilder.toString();
	}

	/**
	 * Installs the cache and the shared client used by the static methods above. Passing a null
	 * cache turns caching off.
	 */
	public static void set(RequestCache requestCache, HttpClient httpClient) {
		Caller.requestCache = requestCache;
		Caller.httpClient = httpClient;
	}

	/**
	 * Pushes SAX events from the stream into handler, which holds whatever gets built. Any parse
	 * or I/O failure is logged and swallowed, so the handler may end up with partial results. The
	 * stream is not closed here.
	 */
	public static void getObjByString(InputStream result, DefaultHandler handler) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// do not resolve external entities
			try {
				// If the parser rejects these features, the error is logged and parsing goes on
				// with the parser's defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}

			reader.setContentHandler(handler);
			reader.parse(new InputSource(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name is derived from the url, so a file already present under dir is returned
	 * without any network call. A non-200 reply returns a File that does not exist, with no
	 * exception.
	 */
	public static File downloadFile(String url, String dir) throws WSError {
		String fileName = StringUtil.convertUrlToFileName(url);
		String pathFileName = dir + File.separator + fileName;
		File file = new File(pathFileName);

		if (file.exists()) {
			return file;
		} else {
			try {
				URL u = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				// Asking for the response code already opens the connection, so the connect call
				// after it has no further effect.
				if (conn.getResponseCode() == 200) {
					conn.connect();
					InputStream is = conn.getInputStream();
					File dirFile = new File(dir);
					if (!dirFile.exists()) {
						// mkdir creates only the last directory level, so the parent of dir must
						// already exist.
						dirFile.mkdir();
					}
					file = new File(pathFileName);

					FileOutputStream fos = new FileOutputStream(file);
					byte buf[] = new byte[1024];

					try {
						do {
							int numread = is.read(buf);
							// read returns -1 at the end of the stream, which stops the copy loop.
							if (numread <= 0) {
								break;
							}
							fos.write(buf, 0, numread);
						} while (true);
					} finally {
						fos.close();
						is.close();
					}
				}
			} catch (MalformedURLException e) {
				throw new WSError(e);
			} catch (IOException e) {
				// A download cut off midway leaves no file behind, so a later call fetches it again.
				file.delete();
				throw new WSError(e);
			}
		}

		return file;
	}

}
