/*
 * Sends HTTP and HTTPS requests for an API client and hands the response body to a ConnectorHelper
 * for parsing. syncConnect asks the helper for the URL and calls doRequest, retrying with growing
 * pauses and longer timeouts, while asyncConnect starts an AsyncConnectTask on a SingleTask. For
 * plain HTTP without a proxy, doRequest swaps the hostname for an address from the static hostToIp
 * map, which all instances share, and starts a background DnsResolveTask when none is cached. The
 * cancelled flag is reset at the start of each connect and checked between steps, and an optional
 * static listener gets the status, size and duration of each request.
 */
package android.taobao.connector;

import android.content.Context;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.taobao.statistic.YTS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class ApiConnector {
	public static final String SET_COOKIE = "set-cookie";	
	public static final int READ_TIMEOUT = 5000;
	
	public static final int  TIMEOUT = 5000;              

	//response header keys
	public static final String RESPONSE_CODE = "response-code";	
	public static final String ACCEPT = "accept";
	public static final String CACHE_CONTROL = "cache-control";
	public static final String IF_MODIFY_SINCE = "if-modified-since";
	public static final String EXPIRES_TIME = "expires";
	public static final String ACCEPT_ENCODING = "accept-encoding";
	public static final String LASTMODIFIED_TIME = "last-modified";
	public static final String REDIRECT_LOCATION = "location";
	public static final String CONTENT_LENGTH = "content-length";
	public static final String CONTENTTYPE="content-type";
	
	/**
	 * Hostname-to-address cache; every read and write of it or pendingDnsHosts happens while
	 * holding this map's lock.
	 */
	static HashMap hostToIp = new HashMap();
	/**
	 * Hosts with a DnsResolveTask already started, so a second task is not started for the same
	 * host.
	 */
	static HashMap pendingDnsHosts = new HashMap();
	
	private static ApiConnectorStatusListener statusListener = null;
	
	final static HostnameVerifier hostnameVerifier=HttpsURLConnection.getDefaultHostnameVerifier();	
	
	public static long PushConnectDuration = 0;
	public static long PushConnectStart = 0;
	/**
	 * Shared totals: doRequest adds the whole seconds since ConnectStart to ConnectDuration in its
	 * finally block, and ConnectStart holds the start of the latest request.
	 */
	public static long ConnectDuration = 0;
	public static long ConnectStart = 0;
	/**
	 * Clearing pendingDnsHosts as well lets the next lookup start a fresh resolution for every
	 * host.
	 */
	public static void cleanDNSCache(){
		synchronized(hostToIp){
			hostToIp.clear();
			pendingDnsHosts.clear();
		}
	}
	public static void setStautsListener(ApiConnectorStatusListener l){
		statusListener = l;
	}
	volatile boolean cancelled;
	/**
	 * Starts a background resolution unless the host is cached or already pending, and returns
	 * without waiting for it.
	 */
	public static void translateHost2ip(String host){
		synchronized(hostToIp){
			if( !hostToIp.containsKey(host)
				&& !pendingDnsHosts.containsKey(host)){					
				pendingDnsHosts.put(host, host);
				DnsResolveTask task = new DnsResolveTask(host);
				new SingleTask(task, 1).start();
			}
		}
		
	}
	public static void translateHost2ip(List hosts){
		for(int i = 0, size = hosts.size(); i < size; i++){
			translateHost2ip((String)hosts.get(i));
		}
	}
	/**
	 * 3 * 1024 * 1024 = 3145728 bytes, compared only with the Content-Length header.
	 */
	private final int maxResponseSize = 3 * 1024 * 1024;
    private final String defaultAppName = "anclient";
	private Context context;
	private String userAgent;
	ConnectorHelper helper;
	ConnectorHelper.AsyncDataListener dataListener;
	/**
	 * Keeps the application context rather than the given one, and falls back to defaultAppName
	 * when the user agent is null or empty.
	 */
	public ApiConnector(Context context, String userAgent,ConnectorHelper helper, ConnectorHelper.AsyncDataListener dataListener){
		this.helper = null;
		this.dataListener = null;
		this.followRedirects = true;
		redirectCount = 0;
		requestStartTime = 0;
		connectTimeout = TIMEOUT;
		readTimeout = READ_TIMEOUT;		
		this.context = context.getApplicationContext();
		this.userAgent = userAgent;
		this.helper = helper;
		this.dataListener = dataListener;
		
		if(userAgent == null || "".equals(userAgent)){
			this.userAgent = defaultAppName;
		}
		// Turns off keep-alive for every HttpURLConnection in the process, not only this
		// connector's.
		System.setProperty("http.keepAlive", "false");
	}
	public void enableCookie(boolean able){
		// The sync manager is created first because the WebView CookieManager singleton is then
		// switched for the whole app.
		CookieSyncManager.createInstance(context);
	    CookieManager.getInstance().setAcceptCookie(able);
	}
	
	private boolean followRedirects;
	private int redirectCount;
	private long requestStartTime;
	public void setFollowRedirects(boolean follow){
		this.followRedirects = follow;
	}
	 public ConnectorHelper getConnectorHelper(){
		return helper;
	 }
	 
	public void asyncConnect(byte[] parameters){
		asyncConnect(parameters,null);
	}
	public void asyncConnect(byte[] parameters, Map header){
		this.asyncConnect(parameters, header, 2);
	}
	/**
	 * Resets the cancel flag and redirect count before starting, so a cancel issued before this
	 * call has no effect; time defaults to 2 attempts.
	 */
	public void asyncConnect(byte[] parameters, Map header,int time){
		cancelled = false;
		redirectCount = 0;
		AsyncConnectTask task = new AsyncConnectTask(this,parameters,header,time);
		new SingleTask(task, 1).start();
	}
	/**
	 * Only sets the flag; syncConnect and doRequest notice it at their next check, such as between
	 * 2048-byte reads.
	 */
	public synchronized void cancel(){
		cancelled = true;
	}
	private int connectTimeout;
	private int readTimeout;
	public void setConnectTimeOut(int timeOut){
		this.connectTimeout = timeOut;
	}
	public void setReadTimeout(int timeOut){
		this.readTimeout = timeOut;
	}
	public void setDataListener(ConnectorHelper.AsyncDataListener dataListener){
		this.dataListener = dataListener;
	}
	public void setHelper(ConnectorHelper helper){
		this.helper = helper;
	}
	
	public Object syncConnect(byte[] parameters){
		return this.syncConnect(parameters, null);
	}
	
	public Object syncConnect(byte[] parameters,Map header){		
		return this.syncConnect(parameters,header,2);
	}
	
	/**
	 * Each attempt index i is passed to doRequest as siteNo to lengthen timeouts; with time 0 no
	 * request is made and the empty parse is returned.
	 */
	public Object syncConnect(byte[] parameters,Map header,int time){
		this.cancelled = false;
		this.redirectCount = 0;
		for(int i = 0; i < time; i++){
			if(cancelled == true){
				return helper.syncPaser(new byte[0]);
			}
			String url = null;
			try{
				url = helper.getApiUrl();	
			}catch(Exception e){
				e.printStackTrace();
				YTS.onCaughException(e);
			}			
			// URLs of five characters or fewer are rejected, which also keeps doRequest's
			// substring(0, 5) in range.
			if(url == null || url.length() <= 5)return helper.syncPaser(new byte[0]);
			try {
				return doRequest(url, parameters, header, i);
			} catch (ApiException e) {
				e.printStackTrace();
				YTS.onCaughException(e);
				TaoLog.Loge("ApiConnector retry", "url:" + helper.getApiUrl() + ";Time:" + i);		
				// The pause grows with each failure: 2 s after the first, 4 s after the second.
				long waitSeconds = (i + 1) * 2;
				try {
					Thread.sleep(waitSeconds * 1000);
				} catch (InterruptedException e1) {
					YTS.onCaughException(e1);
					TaoLog.Loge("ApiConnector", "ApiConnector retry Sleep has been interrupted, go ahead");
				}
			} catch(ContentTooLargeException e){
				// A too-large body or too many redirects would fail the same way again, so
				// retrying stops here.
				e.printStackTrace();
				YTS.onCaughException(e);
				break;
			}
			catch (RedirectException e) {
				e.printStackTrace();
				YTS.onCaughException(e);
				break;
			}
		}
		// Reached when all attempts fail or a retry is abandoned; the helper parses an empty
		// array.
		return helper.syncPaser(new byte[0]);
	}

	/**
	 * 请求
	 * @param urlstr
	 * @param parameters
	 * @param headers
	 * @param siteNo
	 * @return
	 * @throws ApiException
	 * @throws ContentTooLargeException
	 * @throws RedirectException
	 */
	final Object doRequest(String urlstr,byte[] parameters,Map headers,int siteNo) throws ApiException, ContentTooLargeException, RedirectException{
		// With no network the empty parse is returned instead of an exception, so syncConnect
		// returns it without retrying.
		if(this.context == null ||  !NetWork.isNetworkAvailable(this.context)){
			return this.helper.syncPaser(new byte[0]);
		}
		requestStartTime = System.currentTimeMillis();
		TaoLog.Logi("ApiConnector connect url:",  "ApiConnector:" + urlstr);
		// Case-insensitive check of the scheme's first five characters.
		boolean https = "https".compareToIgnoreCase( urlstr.substring(0, 5)) == 0;
		URL url = null;
		String hostname = null;
		HttpURLConnection httpConn = null;
		InputStream acceptStream = null;
		DataInputStream dis = null;
		GZIPInputStream gis = null;
		ByteCountInputStream countStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] responseData = null;
		// the caller's request headers, put back when the request fails so that a retry sends them again
		Map requestHeaders = headers == null ? null : new HashMap(headers);
		
		try{
			url = new URL(urlstr);
			hostname = new String(url.getHost());
			if(cancelled){
				return helper.syncPaser(new byte[0]);
			}
			boolean canConvertHost = false;
			// Through a proxy or over HTTPS the hostname is kept in the URL; only plain direct
			// HTTP is sent to a cached address.
			if (NetWork.proxy || https) {
				canConvertHost = true;
				TaoLog.Logi("ApiConnector Http proxy using:",  "ApiConnector:proxy or https");
			} else {
				TaoLog.Logi("ApiConnector Http proxy using:",  "ApiConnector:noproxy");
				int port = url.getPort();
				if (port < 0)
					port = url.getDefaultPort();
				synchronized(hostToIp){
					if(hostToIp.containsKey(hostname)){
						TaoLog.Logi("ApiConnector", "ip is already existed:" + (String)hostToIp.get(hostname));
						url = new URL(url.getProtocol(), (String)hostToIp.get(hostname), port, url.getFile());
						canConvertHost = true;
					}else if(!pendingDnsHosts.containsKey(hostname)){
						TaoLog.Logi("ApiConnector", "new thread to dns" + hostname);
						pendingDnsHosts.put(hostname, hostname);
						DnsResolveTask task = new DnsResolveTask(hostname);
						new SingleTask(task, 1).start();
					}
				}	
				//wait  for a while to receive the result of the dns task
				if(!canConvertHost){				
					// Polls up to 100 times at 100 ms, about 10 s, for an address to appear; if
					// none does, the request fails with "DNS is failed".
					for(int i = 0; i < 100; i++){
							Thread.sleep(100);
						synchronized(hostToIp){
							if(hostToIp.containsKey(hostname)){
								TaoLog.Logi("ApiConnector", "dns succed:" + (String)hostToIp.get(hostname));
								url = new URL(url.getProtocol(), (String)hostToIp.get(hostname), port, url.getFile());
								canConvertHost = true;
								break;
							}
						}
					}
				}
			}		
			long startTime = System.currentTimeMillis();
			ConnectStart = startTime;
			if(canConvertHost){
				if(https){
					httpConn = (HttpsURLConnection)url.openConnection();
				}else{
					httpConn = (HttpURLConnection)url.openConnection();
				}
				// Timeouts grow with the attempt: with the default 5000 ms, siteNo 1 gives 10000
				// ms.
				httpConn.setConnectTimeout(connectTimeout*(siteNo+1));
				httpConn.setReadTimeout(readTimeout*(siteNo+1));
				
				// redirects are handled manually
				httpConn.setInstanceFollowRedirects(false);
				// Keeps the original hostname in the Host header, so servers still see the right
				// host when the URL uses a cached address.
				httpConn.setRequestProperty("Host", hostname);
				
				// common headers
				httpConn.setRequestProperty("User-Agent", this.userAgent);
				httpConn.setRequestProperty("TB-UA", this.userAgent);
				
				// just to make sure all apis don't keep socket opened 
				httpConn.setRequestProperty("Connection", "close");
				
				// ask for gzip encoded response content
				httpConn.setRequestProperty("Accept-Encoding", "gzip");
				
				// Caller headers are set after the defaults, so they override User-Agent,
				// Connection or Accept-Encoding if given.
				if(headers != null){
					for(Iterator it = headers.entrySet().iterator(); it.hasNext(); ){
						Map.Entry entry = (Map.Entry)it.next();
						httpConn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
					}
				}
				
				if(cancelled){
					return helper.syncPaser(new byte[0]);
				}
				httpConn.setUseCaches(false);
				// A body makes the request a POST; with no parameters a plain request is sent.
				if(parameters != null){
					httpConn.setDoOutput(true);
					httpConn.setDoInput(true);
					httpConn.setRequestMethod("POST");
					httpConn.connect();
					OutputStream os = httpConn.getOutputStream();
					os.write(parameters);
					os.flush(); 
					os.close();
				}else{
					httpConn.connect();
				}	
						
				int responseCode = httpConn.getResponseCode();
				TaoLog.Logi(""+responseCode,  urlstr);

				
				// Statuses 300 to 399 except 304 are redirects; if following is off or no location
				// is given, the response body is read as is.
				if(responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED){
					if(followRedirects){
						// Checked before the increment, so six redirects are followed and the
						// seventh throws.
						if(redirectCount > 5){
							throw new RedirectException(this, "too many redirect");
						}
						redirectCount++;
						String location = httpConn.getHeaderField("location");
						if(location != null){
							if(!location.toLowerCase().startsWith("http")){
		                		location = new URL(new URL(urlstr), location).toString();
		                	}
							// Only 305 re-sends the body; other redirects repeat the request with
							// no parameters. The nested call's result is returned, but this call's
							// finally block still runs for this hop.
							if(responseCode == HttpURLConnection.HTTP_USE_PROXY){
			                	return doRequest( location,parameters, headers, siteNo );
			                }else{
			                	return doRequest(location,null,headers,siteNo);
							}		
						}
					}
				}
				
				// fill response headers to be returned
				if(headers != null){
					// The caller's map doubles as output: it is replaced with the response code
					// and response headers under lowercased keys.
					headers.clear();
					headers.put(RESPONSE_CODE, Integer.toString(responseCode));
					// Starts at 1 because index 0 of an HttpURLConnection's headers is the status
					// line; stops at the first missing key.
					for(int i = 1;;i++){
	                    String headerKey = httpConn.getHeaderFieldKey(i);
	                    if(headerKey == null)
	                        break;
	                    String headerValue = httpConn.getHeaderField(headerKey);
	                    
	                    if(REDIRECT_LOCATION.equalsIgnoreCase(headerKey)){
	                    	if(!headerValue.toLowerCase().startsWith("http")){
	                    		headerValue = new URL(new URL(urlstr), headerValue).toString();
	                    	}
	                    }
	                    headers.put(headerKey.toLowerCase(), headerValue);
	                }
				}							
				// A Content-Length that does not parse as an int throws, which the generic catch
				// turns into an ApiException.
				String slen = httpConn.getHeaderField(CONTENT_LENGTH);
				if(slen != null && Integer.parseInt(slen) > maxResponseSize) {
                    String err =  "The Content-Length is to large:" + slen;
                    throw new ContentTooLargeException(this, err);                		
                }
				acceptStream = httpConn.getInputStream();
					
				// For gzip, countStream sits under the decompressor so the finally block can
				// report the compressed byte count.
				if(httpConn.getContentEncoding() != null &&
						"gzip".compareTo( httpConn.getContentEncoding() ) == 0) {
					countStream = new ByteCountInputStream(acceptStream);
					gis = new GZIPInputStream(countStream);
					dis = new DataInputStream(gis);
					
				}else {
					dis = new DataInputStream(acceptStream);
				}
				int count;
				byte []buf =new byte[2048];
				// Reads until end of stream, checking for cancel after each chunk.
				for (;;) {
					count = dis.read(buf, 0, 2048);

					if (count == -1)
						break;
					baos.write(buf, 0, count);
					if (cancelled == true) {
						return helper.syncPaser(new byte[0]);
					}
									
				}	
			
			}else{
				// No address was found for a direct HTTP request, so the attempt fails as
				// retryable.
				throw new ApiException(this, "DNS is failed");
			}					
		}catch(RedirectException e){
			YTS.onCaughException(e);
			throw e;
		}catch(ContentTooLargeException e){
			YTS.onCaughException(e);
			throw e;
		}catch(Exception e){
			YTS.onCaughException(e);
			TaoLog.Loge("api Exception...", e.getMessage());
			// Any other failure becomes an ApiException, which syncConnect retries.
			synchronized(hostToIp){
				// drop the cached ip when the connection to it is broken
				if(hostname != null && e.getMessage() != null
						&& e.getMessage().contains("Transport endpoint is not connected")){
					// Drops the cached address after this socket error so the next request waits
					// for a fresh lookup.
					hostToIp.remove(hostname);
				}
			}
			e.printStackTrace();
			baos.reset();
			if(headers != null){
				headers.clear();
				headers.putAll(requestHeaders);
			}
			throw new ApiException(this, e.getMessage());
		}
		finally {
			// Runs on success, failure and early return; statusCode stays -1 if no connection was
			// opened or the code can't be read.
			int statusCode = -1;
			if(httpConn != null){
				try{
					statusCode = httpConn.getResponseCode();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(statusListener != null){
				int size = baos.size();
				if(countStream != null){
					size = countStream.byteCount;
					TaoLog.Logi("Taobao", "***gzip len:" + size);
				}
				statusListener.onFinish(statusCode, size, System.currentTimeMillis() - requestStartTime, urlstr);
			}
			// After a failure baos was reset, so responseData is empty.
			responseData = baos.toByteArray();
			// Integer division keeps whole seconds: a 1800 ms request adds 1.
			ConnectDuration += (System.currentTimeMillis() - ConnectStart) / 1000;
			if(dis != null){
				try{
					dis.close();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(acceptStream != null){
				try{
					acceptStream.close();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(gis != null){
				try{
					gis.close();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(countStream != null){
				try{
					countStream.close();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(baos != null){
				try{
					baos.close();
				}catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if(httpConn != null){
				httpConn.disconnect();
			}
	}
		
	// Returns null without a helper; a cancel during the request yields the empty parse rather
	// than the partial body.
	return helper == null ? null : cancelled ? helper.syncPaser(new byte[0]) : helper.syncPaser(responseData);		
		
	}

}
