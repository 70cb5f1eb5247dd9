/*
 * Keeps one process-wide DefaultHttpClient that is built lazily on the first getInstance call. The
 * client uses a pooled, thread-safe connection manager registered only for plain http on port 80.
 * If the device's network type is CMWAP when the client is built, it shows a short toast and sends
 * all requests through a fixed proxy. The stored context is used only for that network check and
 * the toast.
 */
package com.brirenex.yoga.net.utils;

import android.content.Context;
import android.widget.Toast;

import com.brirenex.yoga.utils.ConnectNetType;
import com.brirenex.yoga.utils.Utils;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 抽取了重用的HttpClient
 * 
 */
public class HttpClient {

    /**
     * Set by setContext or by the first getInstance call, and read only while the client is being
     * built.
     */
    private static Context ctx;
	private static DefaultHttpClient httpclient;
    private HttpClient(){
    	
    }
    public static void setContext(Context context){
    	ctx = context;
    }
    public static synchronized DefaultHttpClient getInstance(Context context){
    	// The context passed on the first call is the one used; later calls ignore theirs. Callers
    	// wait while the client is built, so all get the same one, with its proxy set.
    	if(httpclient==null){
    		setContext(context);
    		httpclient = createInstance();
        }
    	
    	return httpclient;
    }
    
    /**
     * Sets the default proxy on the shared client's parameters, so it applies to every later
     * request. The client must already be assigned to httpclient.
     */
    private static void setProxy(String host, int port, String scheme){
    	HttpHost proxy = new HttpHost(host, port, scheme);
    	httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }
    
    /**
     * Assigns the static field before returning, because setProxy below reads that field.
     */
    private static synchronized DefaultHttpClient createInstance(){
    	
    	HttpParams parameters = new BasicHttpParams();
		// 设置http协议版本
		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		// 设置使用的字符编码
		HttpProtocolParams.setContentCharset(parameters, HTTP.UTF_8);
		// 禁用Expect: 100-continue
		HttpProtocolParams.setUseExpectContinue(parameters, false);
		
		// 设置连接池的最大连接数
		ConnManagerParams.setMaxTotalConnections(parameters, 20);
		// 设置指定路由的最大连接数
		ConnManagerParams.setMaxConnectionsPerRoute(parameters,new ConnPerRouteBean(20));
		// 设置获取连接的最大等待时间
		ConnManagerParams.setTimeout(parameters, 1000);
		// 设置连接超时时间
		HttpConnectionParams.setConnectionTimeout(parameters, 5 * 1000);
		// 设置读取数据的超时时间
		HttpConnectionParams.setSoTimeout(parameters, 15 * 1000);

		// 设置使用的综合模板
		SchemeRegistry schReg = new SchemeRegistry();
		// Only http is registered, so this client cannot route https URLs.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(parameters, schReg);
		// 定义httpclient客户端模板
		httpclient = new DefaultHttpClient(conMgr, parameters);
				
		
		// The network type is checked once, when the client is built. A later change of network
		// does not add or remove the proxy.
		ConnectNetType type = Utils.getAPNType(ctx);
		if(type!=null && ConnectNetType.CMWAP.equals(type)){
			Toast.makeText(ctx, "您当前正在使用cmwap网络上网.", Toast.LENGTH_SHORT).show();
			setProxy("10.0.0.172", 80, "http");
		}
		return httpclient;
    }

}
