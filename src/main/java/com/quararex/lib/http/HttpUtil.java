/*
 * Wraps HTTP GET, form and multipart POST, raw-body POST and resumable file download for Android
 * callers, and reports each outcome as a map keyed by KEY_ERROR_CODE, KEY_CONTENT, KEY_PATH and
 * KEY_EXIST_REASON. Callers first fill the shared parameter map with addParams, which
 * getRequestUrl turns into a query string and the POST methods turn into form fields or multipart
 * parts. Connections are opened through getHttpProxy, which looks at the active mobile network and
 * may return a proxy host. An optional ITaskListener hears begin, size, progress, finish and
 * failure events from doGetRequest and doGetFile. setExit raises a flag that those two read loops
 * check between reads.
 */
package com.quararex.lib.http;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.quararex.lib.util.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Instances keep per-request state (parameters, accumulated response text, exit flag and exit
 * reason); none of the shown methods reset strResponse, nExistReason or bExist, so these carry
 * over to later calls on the same instance.
 */
public class HttpUtil {

	/**
	 * Milliseconds, used as both connect and read timeout by every request path except
	 * doPostStreamRequest, which sets its own.
	 */
	public final static int NETTIMEOUT = 6000;

	// error code
	public final static int ERROR_SUCCESS = 1;			
	public final static int ERROR_SELF_CANCEL = 2;    //手工取消
	public final static int ERROR_INVALID_REQUEST = 100;	// 无法解析成请求串  
	public final static int ERROR_INVALID_URL = 101;		// 服务器返回URL错误   
	public final static int ERROR_INVALID_PARAM = 102;		// 参数错误  
	public final static int ERROR_CONNECT2NETWORK = 103;  // 连接网络失败 
	public final static int ERROR_WRITE_FILE = 104;		// 文件写入失败  
	public final static int ERROR_NET_IO = 105;  			// 网络接收数据时出错  
	public final static int ERROR_SERVER_PACKET = 106;  // 服务器返回错误报文	
	public final static int ERROR_FILE_NOT_EXIST = 107;  // 文件不存在
	public final static int ERROR_BITMAP_DECODED_FAILED = 108;  // 图片信息解码失败
	public final static int ERROR_CREATE_FILE = 109;  // 创建文件失败或打开文件失败
	public final static int ERROR_ALREADY_EXIST = 110;  // 文件已经存在
	
	public final static int ERROR_UNKNOWN = 200;	    // 未知的异常错误   
	public final static int ERROR_INVALID_SAVE_PATH = 201;    // 无效的保存路径
	public final static int ERROR_SERVER_RETURN = 202;   // 服务器返回错误请求
	public final static int ERROR_NO_SPACE = 203;        // sdcard上没有可以存储的空间
	public final static int ERROR_NO_NETWORK = 204;        // 没有可用网络
	public final static int ERROR_WAITFOR_WIFI = 205;	 //等待wifi连接
	
	// app code
	public final static int ERROR_APP_ERROR_START = 1000;  // 各个App层可以取的错误码起始ID    

	/**
	 * Keys of the result maps that the request methods return.
	 */
	public final static String KEY_ERROR_CODE = "errcode";
	public final static String KEY_ERROR_MSG = "errmsg";
	public final static String KEY_EXIST_REASON = "existreason";
	public final static String KEY_PATH = "path";
	public final static String KEY_CONTENT = "content";
	public final static String KEY_TASK_TYPE = "tasktype";
	
	public final static int TASK_TYPE_INVALID = -1;
	
	/**
	 * Values stored under KEY_EXIST_REASON and in nExistReason to tell a normal end from a cancel
	 * or a failure.
	 */
	public final static int EXIST_FOR_SUCCESS = 0;
	public final static int EXIST_FOR_CANCEL = 1;
	public final static int EXIST_FOR_ERROR = 2;
	
	/**
	 * Starts at success; doGetRequest and doGetFile set it on error or cancel and then choose the
	 * result map from it after the transfer.
	 */
	public int nExistReason = EXIST_FOR_SUCCESS;
	
	/**
	 * Library error code that doGetFile hands to setErrorMap when its read loop ends with
	 * EXIST_FOR_ERROR.
	 */
	protected int nErrcode = 0;
	/**
	 * Set only by setExit; doGetRequest checks it before each line and doGetFile before each
	 * buffer.
	 */
	protected boolean bExist = false;

	/**
	 * Held weakly so this utility does not keep the Context alive; get() can return null once it
	 * is collected, which getHttpProxy treats as no proxy.
	 */
	protected WeakReference<Context> mContext;
	
	/**
	 * Created lazily by addParams; being a HashMap, the order of query and form fields is not the
	 * order of insertion.
	 */
	protected HashMap<String,String> paramsMap = null;
	/**
	 * doGetRequest appends each received line to whatever this already holds.
	 */
	protected String strResponse = "";

	/**
	 * Optional; every callback site checks for null first.
	 */
	protected ITaskListener httpTaskListener = null;

	public HttpUtil(Context ctx){
		mContext = new WeakReference<Context>(ctx);
	}
	
	public void setListener(ITaskListener listener){
		httpTaskListener = listener;
	}
	
	/**
	 * A repeated parameter name replaces the earlier value rather than adding a second field.
	 */
	public void addParams(String strParamName,String strParamValue ){
		if( paramsMap == null ){
			paramsMap = new HashMap<String,String>();
		}
		paramsMap.put(strParamName, strParamValue);
	}
	
	/**
	 * Only raises the flag; a running transfer stops at its next check, and doGetFile then records
	 * EXIST_FOR_CANCEL.
	 */
	public void setExit(){
		bExist = true;
	}
	
	public String getRequestUrl(String strUrl){
		String strParamsUrl = getRequestParamsUrl();
		if( strParamsUrl == null || strParamsUrl.trim().equalsIgnoreCase("") ){
			return strUrl;
		}
		String strResultUrl = strUrl+"?"+strParamsUrl;
		return strResultUrl;
	}
	
	/**
	 * Joins URL-encoded key=value pairs with "&", using the one-argument URLEncoder.encode and so
	 * the platform default charset. The separator is added before the null-value check, so with
	 * {a=null, b=2} iterated in that order the result is "&b=2".
	 */
	private String getRequestParamsUrl(){
		String strParamsUrl = "";
		if( paramsMap == null ){
			return strParamsUrl;
		}
		Set<String> keys = paramsMap.keySet();
	  	Iterator<String> itr   = keys.iterator();
	  	boolean first = true;
	  	while ( itr.hasNext() ) {
	  		String key = itr.next();
	  		String value = paramsMap.get(key);
	  		if( first ){
	  			first = false;
	  		}else{
	  			strParamsUrl += "&";
	  		}
	  		if( value == null ){
	  			continue;
	  		}
	  		strParamsUrl += URLEncoder.encode(key)+"="+URLEncoder.encode(value);
	  	}
	  	return strParamsUrl;
	}
	
	/**
	 * Static, direct GET with no proxy: reads the body as UTF-8 lines and concatenates them
	 * without line breaks. Returns null on a malformed URL, on any IO error or on a failure
	 * closing the stream, so null means failure while "" means an empty body.
	 */
	public static String openUrl(String strResultUrl) {
		URL requestUrl = null;
		String strResponse = "";
		InputStream is = null;
		try {
			requestUrl = new URL(strResultUrl);
		} catch (MalformedURLException e1) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setConnectTimeout(NETTIMEOUT);
			conn.setReadTimeout(NETTIMEOUT);
			conn.connect();
			is = conn.getInputStream();
			if( is == null ){
				return null;
			}
			BufferedReader breader = new BufferedReader(new InputStreamReader(is,"utf8"));
			String strLine =  breader.readLine();
			while( strLine != null ){
				strResponse += strLine;
				strLine = breader.readLine();
			}
		} catch (IOException e) {
			return null;
		}
		try{
			if( is != null ){
				is.close();
			}
		}catch(IOException e){
			return null;
		}
		return strResponse;
	}
	
	/**
	 * Opens through the proxy from getHttpProxy when there is one, otherwise directly, and applies
	 * both timeouts. openConnection does not send anything yet, so callers can still set request
	 * headers; returns null on a malformed URL or IO error.
	 */
	private HttpURLConnection getHttpConnection(String strResultUrl){
		HttpURLConnection conn = null;
		try {
			URL requestUrl = new URL(strResultUrl);
			HttpHost httpProxy = getHttpProxy();
			if( httpProxy != null ){
				java.net.Proxy proxy = new java.net.Proxy(
						java.net.Proxy.Type.HTTP, 
						new InetSocketAddress(httpProxy.getHostName(),httpProxy.getPort()));
				conn = (HttpURLConnection) requestUrl.openConnection(proxy);
			}
			else{
				conn = (HttpURLConnection) requestUrl.openConnection();
			}
			if( conn != null ){
				conn.setConnectTimeout(NETTIMEOUT);
				conn.setReadTimeout(NETTIMEOUT);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return conn;
	}
	
	/**
	 * Reads the whole body as text into strResponse, reporting size and progress to the listener.
	 * Failure of the connection or of reading is caught and reported as ERROR_NET_IO; success
	 * returns ERROR_SUCCESS with the text under KEY_CONTENT and no KEY_EXIST_REASON.
	 */
	public Map<String,Object> doGetRequest(String strUrl){
		String strResultUrl = getRequestUrl(strUrl);
		Log.d("SNLib", "request url:");
		Log.d("SNLib", strResultUrl);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		// A null ConnectivityManager is taken as no network, before any listener callback is made.
		ConnectivityManager cm = (ConnectivityManager)mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		if( cm == null ){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_NO_NETWORK);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
			return resultMap;
		}
		
		// Offset 0 and a null path, since this path writes no file.
		if( httpTaskListener != null ){
			httpTaskListener.OnBeginTask(strResultUrl, 0, null);
		}
		
		InputStream is = null;
		try {
			HttpURLConnection conn = getHttpConnection(strResultUrl);
			if( conn == null ){
				// Thrown so the catch below reports a missing connection as ERROR_NET_IO, like any
				// other IO failure.
				throw new IOException("no connection for " + strResultUrl);
			}
			
			// Asking for the length sends the request; it is -1 when the server gives none, and
			// that -1 is passed to OnGetSize unchanged.
			int nTotalSize = conn.getContentLength();
			if( httpTaskListener != null ){
				httpTaskListener.OnGetSize(nTotalSize);
			}
			is = conn.getInputStream();
			if( is == null ){
				resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
				resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
				return resultMap;
			}
			int nReadFinishedSize = 0;
			BufferedReader breader = new BufferedReader(new InputStreamReader(is,"utf8"));
			String strLine =  breader.readLine();
			// When the flag is raised the loop just stops, nExistReason stays unchanged, and the
			// result still carries ERROR_SUCCESS with the text read so far.
			while( strLine != null && bExist == false ){
				strResponse += strLine;
				// Progress counts characters of the accumulated text without line breaks, so it
				// need not match the byte count from getContentLength.
				nReadFinishedSize = strResponse.length();
				if( httpTaskListener != null ){
					httpTaskListener.OnNotifyProcess(nReadFinishedSize);
				}
				strLine = breader.readLine();
			}
			if( is != null ){
				is.close();
			}
		} catch (IOException e) {
			nExistReason = HttpUtil.EXIST_FOR_ERROR;
			nErrcode = HttpUtil.ERROR_NET_IO;
		}
		if( nExistReason == HttpUtil.EXIST_FOR_SUCCESS ){
			if( httpTaskListener != null ){
				httpTaskListener.OnFinishedTask(null);
			}
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, strResponse);
		}
		else{
			// Every failure here is reported as ERROR_NET_IO, whatever nErrcode holds.
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_NET_IO);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		}
		return resultMap;
	}
	
	/**
	 * Marks the map as a failure and tells the listener through OnFailed; doGetFile goes through
	 * here on its error returns, though not on the 416 or cancel returns.
	 */
	private void setErrorMap(HashMap<String, Object> resultMap, int nErrorCode){
		resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		resultMap.put(KEY_ERROR_CODE, nErrorCode);
		if( httpTaskListener != null ){
			httpTaskListener.OnFailed(nErrorCode);
		}
	}
	
	/**
	 * Downloads into a file, resuming from the existing file size when bContinue is set. Order:
	 * open the output file, ask the listener whether to start, check the network, send a Range
	 * request, sort the status, read 1024-byte buffers with retries, then check the size read
	 * against the expected total.
	 */
	public Map<String,Object> doGetFile(Context context, String strFileUrl, String strSavePath, String strFileName,
									   boolean bContinue){
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		// Preset to EXIST_FOR_ERROR and never overwritten, so even a successful result carries it;
		// callers must go by KEY_ERROR_CODE.
		resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		
		// 获取请求URL
		String strResultUrl = getRequestUrl(strFileUrl);
		Log.d("SNLib", "request url:");
		Log.d("SNLib", strResultUrl);
		
		String strOutputFilePath = "";
		StringBuffer strFilePath = new StringBuffer();
		// FileHelper picks the file and writes its full path into strFilePath; a null stream ends
		// the call with ERROR_CREATE_FILE before any network work.
		FileOutputStream fos = FileHelper.getOutputStream(context, strSavePath, strFileName, bContinue, strFilePath);
		if( fos == null ){
			setErrorMap(resultMap, HttpUtil.ERROR_CREATE_FILE);
			return resultMap;
		}
		strOutputFilePath = strFilePath.toString();
		
		if( httpTaskListener != null ){
			// A false answer aborts before any network access and is reported as
			// ERROR_WAITFOR_WIFI; the output file is closed on this and every later early return.
			boolean bStart = httpTaskListener.OnStartTask(strResultUrl, strOutputFilePath);
			if( !bStart ){
				// WIFI等待失败应该返回特定错误码
				setErrorMap(resultMap, HttpUtil.ERROR_WAITFOR_WIFI);
				closeQuietly(fos);
				return resultMap;
			}
		}
		
		// Uses the context argument, not mContext; the active network must exist and be available.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if( ni == null || !ni.isAvailable() ){
			setErrorMap(resultMap, HttpUtil.ERROR_NO_NETWORK);
			closeQuietly(fos);
			return resultMap;
		}
		
		InputStream is = null;
		long nTotalSize = 0;
		long nLeftToReadSize = 0;
		long nReadFinishedSize = 0;
		try {
			// The resume offset is the size of the existing file; without bContinue it stays 0, so
			// the header below asks for the whole file with "bytes=0-".
			int nBeginRange = 0;
			if( bContinue ){
				nBeginRange = FileHelper.getExistFileSize(context, strSavePath, strFileName);
			}
			// 打开网络资源连接
			HttpURLConnection conn = getHttpConnection(strResultUrl);
			if( conn == null ){
				throw new IOException("no connection for " + strResultUrl);
			}
			// Headers must be set before getContentLength or getResponseCode, since either one
			// sends the request.
			conn.setRequestProperty("User-Agent", "sndalib");
			// 设置断点偏移量
			String strByteRange = "bytes="+String.valueOf(nBeginRange)+"-";
			conn.setRequestProperty("Range", strByteRange);
			// 发送请求
			nLeftToReadSize = conn.getContentLength();
			int nCode = conn.getResponseCode();
			// getResponseCode gives -1 when the reply is not valid HTTP.
			if( nCode == -1 ){
				setErrorMap(resultMap, HttpUtil.ERROR_CONNECT2NETWORK);
				closeQuietly(fos);
				return resultMap;
			}
			// 416 means no bytes lie past the offset, i.e. the file already holds everything; the
			// map gets ERROR_ALREADY_EXIST and the path, and OnFailed is not called.
			if( nCode == 416 ){
				if( httpTaskListener != null ){
					httpTaskListener.OnAlreadyDownload(nBeginRange, strSavePath);
				}
				resultMap.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_ALREADY_EXIST);
				resultMap.put(HttpUtil.KEY_PATH, strOutputFilePath);
				closeQuietly(fos);
				return resultMap;
			}
			// Status 600 is caught by the next block.
			if( nCode >= 400 && nCode < 500 ){
				setErrorMap(resultMap, HttpUtil.ERROR_FILE_NOT_EXIST);
				closeQuietly(fos);
				return resultMap;
			}
			if( nCode >= 500 && nCode <= 600 ){
				setErrorMap(resultMap, HttpUtil.ERROR_SERVER_RETURN);
				closeQuietly(fos);
				return resultMap;
			}
			// On 206 the Content-Length covers only the remaining bytes. For example, a resume at
			// byte 1000 with Content-Length 4000 gives a total of 5000. On 200 the server ignored
			// the Range, and the length is the whole body, which replaces any partial file.
			if( nCode == 206 ){
				nTotalSize = nLeftToReadSize + nBeginRange;
			}
			else if( nCode == 200 ){
				nTotalSize = nLeftToReadSize;
				fos.getChannel().truncate(0);
				nBeginRange = 0;
			}else{
				setErrorMap(resultMap, HttpUtil.ERROR_SERVER_RETURN);
				closeQuietly(fos);
				return resultMap;
			}
			// An unknown length is rejected after the status checks; for example a chunked 200
			// reply with length -1 ends with ERROR_CONNECT2NETWORK.
			if( nLeftToReadSize == -1 ){
				setErrorMap(resultMap, HttpUtil.ERROR_CONNECT2NETWORK);
				closeQuietly(fos);
				return resultMap;
			}
			if( httpTaskListener != null ){
				httpTaskListener.OnGetSize(nTotalSize);
			}
			is = conn.getInputStream();
			if( is == null ){
				setErrorMap(resultMap, HttpUtil.ERROR_NET_IO);
				closeQuietly(fos);
				return resultMap;
			}
			// Progress counts from the resume offset, so it is the size of the file; resuming at
			// 1000 and reading 1024 bytes reports 2024.
			nReadFinishedSize = nBeginRange; 
			if( httpTaskListener != null ){
				// Sent only now, when the status, size and stream are known, with the starting
				// offset and file path.
				httpTaskListener.OnBeginTask(strResultUrl, nReadFinishedSize, strOutputFilePath);
			}
		} catch (IOException e) {
			// Covers failures opening the connection, sending the request, reading the status or
			// truncating the file.
			setErrorMap(resultMap, HttpUtil.ERROR_NET_IO);
			closeQuietly(fos);
			return resultMap;
		}
		
		// 读取网络资源，写入文件中
		byte[] buf = new byte[1024];
		int numread = 0;
		while( true ){
			// Checked once per buffer; a cancel closes both streams and then returns ERROR_SUCCESS
			// with the path of the partial file, without OnFinishedTask.
			if( bExist ){
				nExistReason = HttpUtil.EXIST_FOR_CANCEL;
				break;
			}
			int i;
			// Up to five attempts per buffer. An empty or end-of-stream read while bytes are still
			// expected sleeps 200 ms and retries; an IOException retries at once. A read that
			// returns data subtracts it from the bytes left. For example, five empty reads in a
			// row leave i at 5 after about a second of sleeping.
			for(i=0;i<5;i++){
				try {
					numread = is.read(buf);
					if( numread <= 0 ){
						// 读完退出
						if( nLeftToReadSize > 0 ){
							Log.d("SNLib", "try times:"+(i+1));
							Log.d("SNLib", strResultUrl);
							SystemClock.sleep(200);
							continue;
						}else{
							// An empty read with nothing left to read is the normal end of the
							// body.
							nExistReason = HttpUtil.EXIST_FOR_SUCCESS;
							nErrcode = HttpUtil.ERROR_SUCCESS;
						}
					}
					else{
						nLeftToReadSize = nLeftToReadSize - numread;
					}
				} catch (IOException e) {
					// A later attempt that ends the stream normally overwrites this with success,
					// so a transient read error is forgotten.
					nExistReason = HttpUtil.EXIST_FOR_ERROR;
					nErrcode = HttpUtil.ERROR_NET_IO;
					Log.d("SNLib", "try times:"+i);
					Log.d("SNLib", strResultUrl);
					continue;
				}
				break;
			}
			// i is 5 only when every attempt took a retry, never after a break.
			if( i == 5 ){
				// 网络接收异常
				nExistReason = HttpUtil.EXIST_FOR_ERROR;
				nErrcode = HttpUtil.ERROR_NET_IO;
				break;
			}
			// -1 marks the end of the stream; the exit reason was already set in the retry loop.
			if( numread < 0 ){
				break;
			}
			try {
				// 写入文件
				fos.write(buf,0,numread);
				nReadFinishedSize += numread;
				if( httpTaskListener != null ){
					httpTaskListener.OnNotifyProcess(nReadFinishedSize);
				}
			} catch (IOException e) {
				// 文件写入异常
				nExistReason = HttpUtil.EXIST_FOR_ERROR;
				nErrcode = HttpUtil.ERROR_NO_SPACE;
				break;
			}
		}
		// Both streams are closed before the result is chosen, so the file is closed on every path
		// from here on.
		try{
			if( is != null ){
				is.close();
			}
		}catch(IOException e){
		}
		closeQuietly(fos);
		if( nExistReason == HttpUtil.EXIST_FOR_CANCEL ){
			;
		}
		else if( nExistReason == HttpUtil.EXIST_FOR_ERROR ){
			setErrorMap(resultMap, nErrcode);
			return resultMap;
		}
		else if( nExistReason == HttpUtil.EXIST_FOR_SUCCESS ){
			// The bytes in the file must equal the expected total; for example a total of 5000
			// with 4990 read ends with ERROR_NET_IO.
			if( nReadFinishedSize != nTotalSize && nTotalSize != -1 ){
				// 读取的数据大小跟期望的数据大小不符，并且不是chunk方式
				setErrorMap(resultMap, HttpUtil.ERROR_NET_IO);
				return resultMap;
			}
			if( httpTaskListener != null ){
				httpTaskListener.OnFinishedTask(strOutputFilePath);
			}
		}
		resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
		resultMap.put(KEY_PATH, strOutputFilePath);
		return resultMap;
	}

	/**
	 * Closes a download's output file; a failure to close changes nothing for the result.
	 */
	private static void closeQuietly(FileOutputStream fos){
		try{
			fos.close();
		}catch(IOException e){
		}
	}

	/**
	 * Sends paramsMap as a UTF-8 form-encoded body through HttpClient with redirects on and the
	 * shared timeouts. 200 puts the body under KEY_CONTENT; another status gets a code from
	 * httpCode2Errcode and a message with the status, and no KEY_EXIST_REASON; a null response
	 * leaves the map empty.
	 */
	@SuppressWarnings("deprecation")
	public Map<String,Object> doPostRequest(String strUrl){
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		if( paramsMap != null ){
			Set<String> keys = paramsMap.keySet();
		  	Iterator<String> itr   = keys.iterator();
		  	while ( itr.hasNext() ) {
		  		String key = itr.next();
		  		paramPairs.add(new BasicNameValuePair(key,paramsMap.get(key)));
		  	}
		}
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			HttpPost httpRequest = new HttpPost(strUrl);
			Log.d("SNLib", "Post request url:");
			Log.d("SNLib", strUrl);
			
			httpRequest.setEntity(new UrlEncodedFormEntity(paramPairs,"UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			// Disabling expect-continue sends the body at once instead of first waiting for a 100
			// reply from the server.
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			HttpHost httpProxy = getHttpProxy();
			if( httpProxy != null ){
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);
			}
			
			HttpResponse response = httpClient.execute(httpRequest);
			
			if( response != null ){
				int iStatusCode = response.getStatusLine().getStatusCode();
				if( iStatusCode == 200 ){
					String strContent = EntityUtils.toString(response.getEntity());
					resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT, strContent);
					Log.d("HttpClient", "Post response:"+strContent);
				}
				else{
					resultMap.put(KEY_ERROR_CODE, HttpUtil.httpCode2Errcode(iStatusCode));
					resultMap.put(KEY_CONTENT, "服务器返回失败，错误码为:"+iStatusCode);
				}
			}
		} catch (IOException e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_UNKNOWN);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		}
		return resultMap;
	}

	/**
	 * Same flow as doPostRequest, but the body is the query-style string from getRequestParamsUrl,
	 * sent as a plain string entity instead of a form entity.
	 */
	@SuppressWarnings("deprecation")
	public Map<String,Object> doPostRequestWithSingleParams(String strUrl){
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		String postParams = getRequestParamsUrl();
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		try {
			HttpPost httpRequest = new HttpPost(strUrl);
			
			StringEntity se = new StringEntity(postParams);
			httpRequest.setEntity(se);
            
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			HttpHost httpProxy = getHttpProxy();
			if( httpProxy != null ){
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);
			}
			
			HttpResponse response = httpClient.execute(httpRequest);
			
			if( response != null ){
				int iStatusCode = response.getStatusLine().getStatusCode();
				if( iStatusCode == 200 ){
					String strContent = EntityUtils.toString(response.getEntity());
					resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT, strContent);
					Log.d("HttpClient", "Post response:"+strContent);
				}
				else{
					resultMap.put(KEY_ERROR_CODE, HttpUtil.httpCode2Errcode(iStatusCode));
					resultMap.put(KEY_CONTENT, "服务器返回失败，错误码为:"+iStatusCode);
				}
			}
		} catch (IOException e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_UNKNOWN);
			resultMap.put(HttpUtil.KEY_EXIST_REASON, HttpUtil.EXIST_FOR_ERROR);
		}	
        return resultMap;
	}
	
	/**
	 * Builds a multipart body by hand: one part per parameter, then one part named "name" with
	 * filename "data" holding dataStream, then the closing delimiter. The header boundary itself
	 * begins with "--", so for a boundary "--BOUNDARY_x" each delimiter line is "----BOUNDARY_x"
	 * and the last one is "----BOUNDARY_x--". The status is not read; an error status surfaces as
	 * an IOException from getInputStream and is reported as ERROR_CONNECT2NETWORK.
	 */
	public Map<String,Object> doStreamPostRequest(String strUrl, byte[] dataStream){
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);

		String strEnd = "\r\n";
		String strPrefix = "--";
		String strBoundary = "--BOUNDARY_"+UUID.randomUUID().toString();
		
		try{
			URL url = new URL(strUrl);
			HttpURLConnection conn = null;
			HttpHost httpProxy = getHttpProxy();
			if( httpProxy != null ){
				java.net.Proxy proxy = new java.net.Proxy(
						java.net.Proxy.Type.HTTP, 
						new InetSocketAddress(httpProxy.getHostName(),httpProxy.getPort()));
				conn = (HttpURLConnection) url.openConnection(proxy);
			}
			else{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); //不允许使用缓存
			conn.setRequestMethod("POST"); //请求方式
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", 
					"multipart/form-data;"+"boundary="+strBoundary);
			
			StringBuilder sb = new StringBuilder();
			if( paramsMap != null ){
				for(Map.Entry<String, String> entry : paramsMap.entrySet()){
					sb.append(strPrefix);
					sb.append(strBoundary);
					sb.append(strEnd);
					sb.append("Content-Disposition: form-data; name=\""+entry.getKey()+"\"" + strEnd + strEnd);
					sb.append(entry.getValue());
					sb.append(strEnd);
				}
			}
			
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// getBytes() encodes parameter text in the platform default charset.
			ds.write(sb.toString().getBytes());
			
			ds.writeBytes(strPrefix + strBoundary + strEnd);
			// writeBytes writes only the low byte of each character, so these header lines must
			// stay ASCII.
			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\"data\""+"\r\n");
			ds.writeBytes(strEnd);
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dataStream);
			int bufferSize = 2048;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while((length = byteInputStream.read(buffer)) != -1){
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(strEnd);
			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);
			byteInputStream.close();
			ds.flush();
			
			// Reading the response sends the request; each byte becomes one char, so multi-byte
			// UTF-8 text is not decoded.
			InputStream is = conn.getInputStream();
			StringBuilder sbResponse = new StringBuilder();
			int ch;
			while((ch = is.read()) != -1){
				sbResponse.append((char)ch);
			}
			
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, sbResponse.toString());
		} catch(IOException e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch(Exception e) {
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Joins the lines of the stream, read in the platform default charset, without line breaks;
	 * returns null on a read error, and the reader is closed on every path.
	 */
	private static String readInputStream(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String s;
		try {
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Posts dataStream as the raw body with 20 s connect and 30 s socket timeouts. A non-200
	 * status, a null body text or a ClientProtocolException return an empty map with no
	 * KEY_ERROR_CODE, which callers must treat as failure. A null dataStream throws before the
	 * try, so that exception reaches the caller.
	 */
	@SuppressWarnings("deprecation")
	public Map<String,Object> doPostStreamRequest(String strUrl, byte[] dataStream){
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		int TIMEOUT_CONNECTION = 20000;
		int TIMEOUT_SOCKET = 30000;

		BasicHttpParams basicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(basicHttpParams,TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(basicHttpParams, TIMEOUT_SOCKET);
		DefaultHttpClient httpClient = new DefaultHttpClient(basicHttpParams);
		HttpPost httpPost = new HttpPost(strUrl);
		InputStreamEntity isEntity = new InputStreamEntity(
				new ByteArrayInputStream(dataStream), dataStream.length);
		httpPost.setEntity(isEntity);
		
		HttpHost httpProxy = getHttpProxy();
		if( httpProxy != null ){
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);
		}
		
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				return resultMap;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			String respContent = readInputStream(httpEntity.getContent());    //读取Stream, 转换为String
			if(respContent == null){
				return resultMap;
			}
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, respContent);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_UNKNOWN);
			e.printStackTrace();
		}
		
		return resultMap;
	}
	
	/**
	 * Same multipart layout as doStreamPostRequest, but the file part carries the file's content
	 * and its full path as the filename, and the connection is opened directly without
	 * getHttpProxy. When FileHelper reports no file, only the parameter parts are sent, with no
	 * closing delimiter.
	 */
	public Map<String,Object> doFilePostRequest(String strUrl, String strFilePath){
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		if( paramsMap != null ){
			Set<String> keys = paramsMap.keySet();
		  	Iterator<String> itr   = keys.iterator();
		  	while ( itr.hasNext() ) {
		  		String key = itr.next();
		  		paramPairs.add(new BasicNameValuePair(key,paramsMap.get(key)));
		  	}
		}
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);

		String strEnd = "\r\n";
		String strPrefix = "--";
		String strBoundary = "--BOUNDARY_"+UUID.randomUUID().toString();
		
		try{
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); //不允许使用缓存
			conn.setRequestMethod("POST"); //请求方式
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", 
					"multipart/form-data;"+"boundary="+strBoundary);
			
			StringBuilder sb = new StringBuilder();
			if( paramsMap != null ){
				for(Map.Entry<String, String> entry : paramsMap.entrySet()){
					sb.append(strPrefix);
					sb.append(strBoundary);
					sb.append(strEnd);
					sb.append("Content-Disposition: form-data; name=\""+entry.getKey()+"\"" + strEnd + strEnd);
					sb.append(entry.getValue());
					sb.append(strEnd);
				}
			}
			
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.write(sb.toString().getBytes());
			
			// This local shadows the cancel flag, so setExit has no effect on this upload.
			boolean bExist = FileHelper.isExistFile(strFilePath); 
			if( bExist == true ) {
				ds.writeBytes(strPrefix + strBoundary + strEnd);
    			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=" 
    					      + "\"" + strFilePath + "\"" + "\r\n");
    			ds.writeBytes(strEnd);
    			FileInputStream fInputStream = new FileInputStream(strFilePath);
    			int bufferSize = 2048;
    			byte[] buffer = new byte[bufferSize];
    			int length = -1;
    			while((length = fInputStream.read(buffer)) != -1){
    				ds.write(buffer, 0, length);
    			}
    			ds.writeBytes(strEnd);
    			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);
    			fInputStream.close();
    			ds.flush();
    		}
			
			InputStream is = conn.getInputStream();
			StringBuilder sbResponse = new StringBuilder();
			int ch;
			while((ch = is.read()) != -1){
				sbResponse.append((char)ch);
			}
			
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, sbResponse.toString());
		} catch(IOException e){
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch(Exception e) {
			resultMap.put(KEY_ERROR_CODE, HttpUtil.ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Returns a proxy only on a mobile network whose extra info matches a known prefix; no
	 * context, no available network, Wi-Fi, other types or any exception give null, meaning a
	 * direct connection.
	 */
	public HttpHost getHttpProxy(){
		if( mContext == null || mContext.get() == null ){
			return null;
		}
		HttpHost httpHost = null;
		try{
			ConnectivityManager cm = (ConnectivityManager)mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable()) {
				String typeName = netInfo.getTypeName();
				String extra = netInfo.getExtraInfo();
				if( typeName.equalsIgnoreCase("MOBILE") )
				{
					if( extra != null )
					{
						// Prefixes are compared in lower case; a match selects a fixed proxy host
						// on port 80.
						if( extra.toLowerCase().startsWith("cmwap") ||
							extra.toLowerCase().startsWith("uniwap") ||
							extra.toLowerCase().startsWith("3gwap")){
							httpHost=new HttpHost("10.0.0.172",80);
						}else if( extra.startsWith("#777") ){
							// For this prefix the preferred APN row is read from the telephony
							// provider and its "user" column decides the proxy.
							Uri apn_uri = Uri.parse("content://telephony/carriers/preferapn");
							Cursor c=mContext.get().getContentResolver().query(apn_uri, null, null, null, null);
							if(c!=null&&c.getCount()>0)
							{
								c.moveToFirst();
								String ctapn=c.getString(c.getColumnIndex("user"));
								if(ctapn!=null&&!ctapn.equals(""))
								{
									// "ctwap" is matched case-sensitively, "wap" in lower case;
									// both select the same fixed host on port 80.
									if(ctapn.startsWith("ctwap")){
										httpHost=new HttpHost("10.0.0.200",80);
									}
									else if(ctapn.toLowerCase().startsWith("wap")){
										httpHost=new HttpHost("10.0.0.200",80);
									}
								}
							}
							// The cursor is closed whether or not a row was found.
							if( c != null ){
								c.close();
								c = null;
							}
						}
					}
				}
				else if(typeName.equalsIgnoreCase("WIFI")){
				}
				else if(typeName.equalsIgnoreCase("WI FI")){
				}
			}
		}catch(Exception e){
			httpHost=null;
		}
		return httpHost;
	}
	
	/**
	 * Maps a library code to a user-facing message; codes without a case here (100, 109, 110, 201,
	 * 204, 205 and all app codes) fall to the default message.
	 */
	public static String getErrorDesc(int nErrorCode){
		String strDesc = "";
		switch(nErrorCode){
			case ERROR_SUCCESS:
				strDesc = "success";
				break;
			case ERROR_SELF_CANCEL:
				strDesc = "手工取消";
				break;
			case ERROR_INVALID_URL:
				strDesc = "请求的URL无效";
				break;
			case ERROR_INVALID_PARAM:
				strDesc = "输入参数无效";
				break;
			case ERROR_CONNECT2NETWORK:
				strDesc = "无法连接网络";
				break;
			case ERROR_WRITE_FILE:
				strDesc = "文件写入失败，您的SD卡可能无法使用";
				break;
			case ERROR_NET_IO:
				strDesc = "网络读写失败";
				break;
			case ERROR_SERVER_PACKET:
				strDesc = "服务器返回报文错误";
				break;
			case ERROR_FILE_NOT_EXIST:
				strDesc = "请求的文件不存在";
				break;
			case ERROR_BITMAP_DECODED_FAILED:
				strDesc = "图片打开失败，可能图片路径不存在或者格式错误";
				break;
			case ERROR_UNKNOWN:
				strDesc = "系统内部错误";
				break;
			case ERROR_SERVER_RETURN:
				strDesc = "服务器返回错误";
				break;
			case ERROR_NO_SPACE:
				strDesc = "SD卡可能没有足够的空间";
				break;
			default:
				strDesc = "未知的异常错误";
		}
		return strDesc;
	}
		
	/**
	 * Statuses 300, 301, 400 to 410 and 500 to 503 map to ERROR_INVALID_URL; every other status
	 * maps to ERROR_INVALID_REQUEST, so 404 gives 101 while 302 or 504 gives 100.
	 */
	public static int httpCode2Errcode(int nHttpCode){
		int nResult = HttpUtil.ERROR_INVALID_REQUEST;
		switch(nHttpCode){
			case 300:
			case 301:
			case 400:
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
			case 500:
			case 501:
			case 502:
			case 503:
				nResult = HttpUtil.ERROR_INVALID_URL;
				break;
			default:
				nResult = HttpUtil.ERROR_INVALID_REQUEST;
				break;
		}
		return nResult;
	}
}
