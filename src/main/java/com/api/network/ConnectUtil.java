/*
 * Fetches web text and posts JSON, turning network failures into a UIException whose message can
 * be shown to the user. get and getX wrap a URL in an HttpGet and pass it to execute or executeX.
 * Each of those builds a fresh DefaultHttpClient with short or long timeouts and a randomly chosen
 * user agent, then uses execute(client, request) to read the body, unzip it, cap it and decode it
 * by charset detection. post sends form fields the same way through a post client. getInputStream
 * returns a raw response stream, and postJsonData uses HttpURLConnection after a connectivity
 * check that needs the constructor's Context.
 */
package com.api.network;

import android.content.Context;

import com.api.content.CharsetDetector;
import com.api.exception.NetErrorException;
import com.api.exception.NetErrorResourceNotFoundException;
import com.api.exception.UIException;
import com.ft.core.utils.AndroidUtils;
import com.milevia.ui.XWNovelReadActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnectUtil{

	
	private HttpClient httpClient ;
	private HttpParams httpParams;
	private String apiUrl;
	private Context context = null;
	
	private String mSession = null;
	/**
	 * Filled once by the static block with eight user-agent strings; each client factory picks one
	 * at random for every client it builds.
	 */
	static private final List<String> uaList = new ArrayList<String>();
	
	/**
	 * The Context is read only by throwNoNet, so postJsonData depends on it being non-null; the
	 * constructor also runs initClient.
	 */
	public ConnectUtil(Context context){
		this.context = context;
		initClient();
	}
	
	static {
		uaList.add("Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");
		uaList.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_0) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		uaList.add("NOKIA5700/ UCWEB7.0.2.37/28/999");
		uaList.add("Mozilla/4.0 (compatible; MSIE 6.0; ) Opera/UCWEB7.0.2.37/28/999");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; 360SE)");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; TencentTraveler 4.0)");
		uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Maxthon 2.0)");
	}
	
	/**
	 * A URL that HttpPost cannot parse becomes UIException "参数不正确". Every map entry becomes one
	 * form pair, UTF-8 encoded, and the request goes out through getPostHttpClient (10 s connect,
	 * 30 s read, redirects followed). A null params map throws NullPointerException to the caller,
	 * because entrySet is called outside any try block.
	 */
	public String post(String http, Map<String, String> params) throws UIException {
		HttpPost request = null;
		try {
			request = new HttpPost(http);
		}catch (Exception ex) {
			throw new UIException("参数不正确");
		}
		List<NameValuePair> array = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			array.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		try {
			request.setEntity(new UrlEncodedFormEntity(array, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
		}
		return execute(getPostHttpClient(http), request);
	}
	
	private void initClient() {

		httpParams = new BasicHttpParams();
		// In HttpClient a timeout of 0 means no limit, so this instance client waits indefinitely
		// for both connect and read.
		HttpConnectionParams.setConnectionTimeout(httpParams, 0); // 请求超时
		HttpConnectionParams.setSoTimeout(httpParams, 0); // 读取超时
		httpClient = new DefaultHttpClient(httpParams);

		HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
		httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);
	}
	
	/**
	 * Scans the headers in order and returns the value of the first Set-Cookie header, matched
	 * case-insensitively. It returns null when there is none, and the value is also printed to
	 * standard output.
	 */
	private String getSession(Header[] headers) {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().equalsIgnoreCase("Set-cookie")) {
				System.out.println("get cookie" + headers[i].getValue());
				return headers[i].getValue(); // 只取第一个Cookie
			}
		}
		return null;
	}
	
	/**
	 * Marks the request keep-alive and no-cache and accepts any type; the Cookie header is added,
	 * upper-cased, only when session is non-null.
	 */
	private void addHeader(HttpGet request, String session) {
		request.setHeader("Connection", "Keep-Alive");
		request.setHeader("Pragma", "no-cache");
		request.setHeader("Proxy-Connection", "Keep-Alive");
		request.setHeader("Accept", "*/*");
		if (session != null) {
			request.setHeader("Cookie", session.toUpperCase());
		}
	}
	
	/**
	 * Uses the short-timeout client from getHttpClient on the trimmed URL. A null or empty body is
	 * turned into UIException "无法获取数据", and that exception is itself caught below and rethrown
	 * with the same message.
	 */
	public String get(String http,boolean matchContent,boolean ismatch) throws UIException, IOException, NetErrorResourceNotFoundException {
		HttpGet request = null;
		String result = "";
		try {
			request = new HttpGet(http.trim());
			result = execute(request);
			if(result == null || result.length()==0){
				throw new UIException("无法获取数据");
			}
		} catch (NetErrorResourceNotFoundException ne) {
			// This catch must stay before the UIException catch, because
			// NetErrorResourceNotFoundException is a UIException subtype; in the other order a 404
			// would be rewrapped as a plain UIException, and callers could no longer tell it
			// apart.
			throw ne;
		} catch (UIException ui) {
			throw new UIException(ui.getLocalizedMessage());
		} catch (Exception ex) {
			// Any other failure, e.g. a malformed URL, is printed and reported as a network error.
			ex.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		}
		return result;
	}

	/**
	 * Like get but uses executeX, whose client allows 100 s to connect and 600 s to read. Here a
	 * 404 is not singled out: NetErrorResourceNotFoundException is caught as a UIException and
	 * rethrown as a plain UIException with its empty message.
	 */
	public String getX(String http, boolean matchContent, boolean ismatch)
			throws UIException, IOException {
		String result = "";
		try {
			HttpGet request = new HttpGet(http.trim());
			result = executeX(request);
			if (result == null || result.length() == 0) {
				throw new UIException("无法获取数据");
			}
		} catch (UIException ui) {
			throw new UIException(ui.getLocalizedMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		}
		return result;
	}

	/**
	 * 利用字符集检测把byte转为String;
	 */
	public static String getHtmlByCharsetDetect(byte[] bs) {
		// A null array gives null. If CharsetDetector's guessed name cannot be used to decode, the
		// exception is swallowed and null is returned; callers such as get then report null as
		// "无法获取数据".
		if (bs == null)
			return null;
		String charsetName = CharsetDetector.guessEncoding(bs);
		try {
			return new String(bs, charsetName);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 从网络上获取数据;
	 */
	public String getX(String http) throws UIException, IOException, NetErrorResourceNotFoundException {
		// Despite the name, this delegates to get, so it uses the short-timeout client rather than
		// executeX.
		return get(http,true,true);
	}

	/**
	 * 按检测到的字符集把字节转为字符串;
	 */
	private static String convertStreamToString(byte [] bs) throws IOException {
		// Kept as a named step of execute; it only forwards the bytes to charset detection.
		return getHtmlByCharsetDetect(bs);
	}

	/**
	 * 获取内容;
	 */
	public static InputStream getInputStream(String http) throws UIException {
		// Returns the open entity stream only for status 200, and the caller must close it. Any
		// other status or a missing entity gives null, and any exception becomes UIException
		// "网络错误".
		DefaultHttpClient httpClient = getHttpClient(http);
		try {
			HttpResponse response = httpClient.execute(new HttpGet(http));
			if (response != null && response.getStatusLine() != null
					&& response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					return httpEntity.getContent();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		}

		return null;
	}

	/**
	 * 发送请求;
	 */
	private String execute(HttpClient client, HttpUriRequest request) throws UIException, NetErrorResourceNotFoundException {
		String result = "";
		InputStream in = null;
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (entity != null) {
				if (response.getStatusLine().getStatusCode() == 404) {
					throw new NetErrorResourceNotFoundException("");
				}
				in = entity.getContent();
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				byte temp[] = new byte[2048];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int check ;
				int totalCount = 0;
				
				XWNovelReadActivity.logRead("get "+request.getURI().getRawPath()+"start read buffer :");
				
				// 最多读取 10000000 字节
				while ((check = in.read(temp)) != -1) {
					totalCount += check;
					if (totalCount > 10000000) {
						check = 10000000 - (totalCount-check);
						bos.write(temp, 0, check);
						break;
					}
					bos.write(temp, 0, check);
				}
				
				XWNovelReadActivity.logRead("get "+request.getURI().getRawPath()+".. read buffer ok:");
				result = convertStreamToString(bos.toByteArray());
				XWNovelReadActivity.logRead("get "+request.getURI().getRawPath()+".. convertStreamToString ok:");
				bos.close();
			}
		} catch (ConnectTimeoutException e) {
			throw new UIException("网络连接超时、稍候重试.");
		} catch(SocketTimeoutException e) {
			throw new UIException("网络连接超时、稍候重试.");
		} catch(UnknownHostException e) {
			e.printStackTrace();
			throw new UIException("无法连接服务器、稍候重试.");
		} catch(ClientProtocolException e) {
			e.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		}  finally {
			// Closing in also closes the entity stream when it is wrapped in GZIPInputStream; a
			// close failure is only printed, so it never replaces the result or the exception
			// already thrown.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		XWNovelReadActivity.logRead("du1du get net ok :");
		return result;
	}

	private String execute(HttpUriRequest request) throws UIException, NetErrorResourceNotFoundException {
		// Each call builds a new client from getHttpClient (5 s connect, 10 s read).
		return execute(getHttpClient(request.getURI().toString()), request);
	}

	private String executeX(HttpUriRequest request) throws UIException, NetErrorResourceNotFoundException {
		// Each call builds a new client from getHttpClientX (100 s connect, 600 s read).
		return execute(getHttpClientX(request.getURI().toString()), request);
	}

	public static DefaultHttpClient getPostHttpClient(String http) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		// The Random is seeded with the current millisecond, so clients built within the same
		// millisecond get the same user agent.
		HttpProtocolParams.setUserAgent(httpParams, uaList.get(new Random(System.currentTimeMillis()).nextInt(uaList.size())));
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * Default client with a 5 s connect timeout, a 10 s read timeout, an 8192-byte socket buffer,
	 * UTF-8 content charset and a random user agent.
	 */
	public static DefaultHttpClient getHttpClient(String http) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.connection.timeout", 5000);
		httpclient.getParams().setParameter("http.socket.timeout", 10000);
		httpclient.getParams().setParameter("http.socket.buffer-size", 8192);
		httpclient.getParams().setParameter("http.protocol.content-charset","UTF-8");
		HttpProtocolParams.setUserAgent(httpclient.getParams(), uaList.get(new Random(System.currentTimeMillis()).nextInt(uaList.size())));
		return httpclient;
	}

	/**
	 * Same as getHttpClient but with much longer limits, 100,000 ms to connect and 600,000 ms to
	 * read, for slow or large responses.
	 */
	public static DefaultHttpClient getHttpClientX(String http) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.connection.timeout", 100000);
		httpclient.getParams().setParameter("http.socket.timeout", 600000);
		httpclient.getParams().setParameter("http.socket.buffer-size", 8192);
		httpclient.getParams().setParameter("http.protocol.content-charset","UTF-8");
		HttpProtocolParams.setUserAgent(httpclient.getParams(), uaList.get(new Random(System.currentTimeMillis()).nextInt(uaList.size())));
		return httpclient;
	}

	/**is proxy; */
	static class DefaultHttpClientSupportedProxy extends DefaultHttpClient{
		private HttpHost target = null;
		/**is proxy; */
		public boolean isProxy(){
			return target != null;
		}
		public HttpHost getProxyTarget(){
			return target;
		}
	}

	/**
	 * Throws NetErrorException when AndroidUtils.isOnline reports the context as offline;
	 * otherwise it returns and the caller proceeds.
	 */
	private void throwNoNet() throws NetErrorException{
		if (!AndroidUtils.isOnline(context) ) {
			throw new NetErrorException("网络不可用，请检查网络状态");
		}
	}
	
	/**
	 * The offline check runs outside the try, so its NetErrorException reaches the caller
	 * unchanged. The param string is sent as a UTF-8 JSON body. The method returns "" for HTTP 200
	 * and null for any other status, and the response body is never read.
	 */
	public String postJsonData(String api, String param)
			throws UIException {
		
		throwNoNet();
		
		try {
			URL url = new URL(api);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/json");
			
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(param.getBytes("utf-8"));
			outStream.flush();						
			
			// getResponseCode completes the request and blocks until the status line arrives, so
			// timeouts and host errors surface here.
			int responseCode = conn.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				return "";
			} else {
				return null;
			}
		} catch(UnknownHostException e) {
			e.printStackTrace();
			throw new UIException("无法连接服务器");
		} catch(SocketTimeoutException e) {
			e.printStackTrace();
			throw new UIException("连接超时");
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw new UIException("网络错误");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new UIException("网络错误");
		} 
	}
}
