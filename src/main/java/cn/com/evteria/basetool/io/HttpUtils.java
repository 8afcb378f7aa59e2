/*
 * Sends one HTTP request and returns its status and body, or null with a reason code left in the
 * shared lastErrorCode. executeWithNetworkCheck checks the active network first. doRequest then
 * tries the MiLink channel for URLs that map to a MiLink command, and otherwise uses a plain
 * HttpURLConnection; it also falls back to that connection after a MiLink failure on a request
 * that allows it. openConnection picks GET or POST from the body and applies carrier gateway
 * routing, while applyRequestHeaders sets timeouts and headers. A MiLink failure sets the static
 * MiLinkManager.needOnlyUseHttp flag for later requests, and one failure branch starts a
 * MilinkNetworkTester probe thread.
 */
package cn.com.evteria.basetool.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.com.evteria.basetool.log.Logger;
import cn.com.evteria.basetool.utils.Pair;
import cn.com.evteria.basetool.utils.SystemConfig;

import com.mi.milink.sdk.aidl.PacketData;
import com.xiaomi.gamecenter.sdk.milink.MiLinkCommand;
import com.xiaomi.gamecenter.sdk.milink.MiLinkManager;
import com.xiaomi.gamecenter.sdk.utils.ReporterUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xiaomi.gamecenter.milink.msg.HttpTransfer;

/**
 * 本类能根据请求是否带有请求体自动选择执行GET或者POST请求。
 */
public final class HttpUtils {

    /**
     * Shared by all callers and threads. executeWithNetworkCheck resets it to -1 on entry, so read
     * it right after the call that returned null.
     */
    public static int lastErrorCode = -1;

    /**
     * 执行请求，失败或出错时返回null，错误码记录在<code>lastErrorCode</code>中。
     */
    public static QHttpResponse execute(Context context, QHttpRequest request) {
        // Returns null on failure and for any status other than 200.
        return executeWithNetworkCheck(context, request);
    }

    /**
     * Prepares a connection and, for POST, already writes the body; doRequest then connects and
     * reads the status. routeLink is true on any non-Wi-Fi network, and isWAP is true when
     * SystemConfig sees a WAP access point. Any exception is printed, logged and swallowed. If it
     * happens before the connection object exists, such as a MalformedURLException from new URL,
     * the result is null; otherwise the connection is returned as it stands.
     */
    private static HttpURLConnection openConnection(Context context, QHttpRequest request, boolean isWAP, boolean routeLink) {
        HttpURLConnection urlConnection = null;
        String requestUrl = request.url;
        try {
            // The rewrite needs all four tests: carrier routing on, a URL not starting with
            // "https" (case matters), a cmwap or uniwap access point, and isWAP. On ctwap the
            // third test fails and the proxy below is used instead.
            if (routeLink && !request.url.startsWith("https")
                    && (SystemConfig.isCmwap(context) || SystemConfig.isUniwap(context))
                    && isWAP) {
                // Skips the rewrite when the URL already points at the gateway address. The
                // gateway URL is only used to connect: request.url keeps the host that
                // X-Online-Host names.
                if (requestUrl.indexOf("http://10.0.0.172") < 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("http://10.0.0.172");
                    // Connects to the gateway with the original port, path and query. For a URL
                    // with port 8080, path /path and query q=1, the result is the gateway address
                    // followed by ":8080/path?q=1"; without a port, as in the tests, the port part
                    // is left out. getPath and getQuery return decoded text and the fragment is
                    // dropped. A URL that URI.create rejects throws into the catch below, which
                    // gives a null connection.
                    URI requestUri = URI.create(requestUrl);
                    if (requestUri.getPort() != -1) {
                        buffer.append(":" + requestUri.getPort());
                    }
                    buffer.append(requestUri.getPath());
                    if (requestUri.getQuery() != null) {
                        buffer.append('?').append(requestUri.getQuery());
                    }
                    requestUrl = buffer.toString();
                }
            }

            // Left null, so openConnection() without an argument uses the default ProxySelector;
            // the tests aim that selector at their local server through the http.proxyHost
            // property.
            Proxy proxy = null;
            // On ctwap the URL is left as is and traffic goes through a fixed HTTP proxy on port
            // 80, https included.
            if (routeLink && SystemConfig.isCtwap(context)) {
                InetSocketAddress inetAddress = new InetSocketAddress("10.0.0.200",
                        80);

                proxy = new Proxy(Proxy.Type.HTTP, inetAddress);
            }

            // A null or zero-length body gives a GET; only a non-empty body gives a POST.
            boolean post = request.body != null && request.body.length > 0;
            if (post) {
                if (proxy == null) {
                    urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
                } else {
                    urlConnection = (HttpURLConnection) new URL(requestUrl)
                            .openConnection(proxy);
                }
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", request.contentType);
                urlConnection.setRequestProperty("Content-Encoding", "");
                // Fixed-length streaming needs the exact body length. Headers are applied before
                // getOutputStream because that call opens the connection, after which request
                // properties can no longer be set.
                urlConnection.setFixedLengthStreamingMode(request.body.length);
                urlConnection.setDoOutput(true);

                applyRequestHeaders(isWAP, request, urlConnection);

                BufferedOutputStream bufferedOutputStream

                = new BufferedOutputStream(urlConnection.getOutputStream());
                // Writing the body here connects and sends the request, so for POST the later
                // connect() in doRequest has nothing left to do. Exactly body.length bytes must be
                // written to match the fixed-length mode, and close completes the request body.
                bufferedOutputStream.write(request.body);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();

            } else {

                // The GET branch sets no doOutput and writes nothing, so nothing is sent until
                // doRequest calls connect.
                if (proxy == null) {
                    urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
                } else {
                    urlConnection = (HttpURLConnection) new URL(requestUrl)
                            .openConnection(proxy);
                }
                urlConnection.setRequestMethod("GET");
                applyRequestHeaders(isWAP, request, urlConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(Log.getStackTraceString(e));

        }

        return urlConnection;
    }

    /**
     * 检测网络状态并上报MiLink测试结果。
     */
    static void testMilinkNetworkStatus(String url) {
        Log.e("SDK-HttpUtils", "begin test milink network status");
        // Timing starts before the connection opens, so timespan covers connecting, sending and
        // reading the whole reply.
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        int status;
        long timespan;
        try {
            // The timestamp makes each probe URL unique, which together with the no-cache settings
            // keeps caches from answering.
            connection = (HttpURLConnection) new URL("http://status.example/t.html?time=" + System.currentTimeMillis())
                    .openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // status only ends up in the log: 1 when the reply holds the marker text, 2 when it
            // does not, 3 on any failure. reportMilink gets only the timing and the caller's url.
            status = 1;
            connection.setDoInput(true);
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                builder.append(strLine);
            }
            Log.e("SDK-HttpUtils", "isInternetAvailable result=" + builder.toString());
            // A reply that arrives but lacks the marker text counts as status 2.
            if (!builder.toString().contains("milink.test")) {
                status = 2;
            }
            timespan = System.currentTimeMillis() - startTime;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("SDK-HttpUtils", "isInternetAvailable error");
            // Catching Throwable means errors as well as exceptions count as status 3, including
            // timeouts from the 3000 ms connect and 5000 ms read limits.
            status = 3;
            // A fixed failure timespan; the networkProbe test checks that the report carries
            // exactly this value.
            timespan = 100000000L;
        } finally {
            // The connection is disconnected before the reader is closed, and an exception from
            // close is only printed.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e("SDK-HttpUtils", "test milink network status:" + status);
        // The report always uses code 7514 and the url the tester was built with, not the probe
        // URL, whether the probe worked or not.
        ReporterUtils.getInstance().reportMilink(timespan, 7514, url);
    }

    private static void applyRequestHeaders(boolean isWAP, QHttpRequest request,
                                            HttpURLConnection urlConnection) {
        // Caller headers are applied after X-Online-Host, so a caller header of that name replaces
        // it. "Connection: close" is set last, so no caller header can override it.
        urlConnection.setConnectTimeout(15000);
        // getReadTimeout returns 15000 ms in QHttpRequest unless a subclass overrides it; the
        // connect timeout above is fixed at 15000 ms.
        urlConnection.setReadTimeout(request.getReadTimeout());

        // isWAP is false on Wi-Fi because SystemConfig matches access points only on mobile
        // networks, so the header is absent there, as carrierGateway checks.
        if (isWAP) {
            // The host comes from request.url, never from the rewritten gateway URL, so it names
            // the real target; on ctwap it is sent to the proxy as well.
            urlConnection.setRequestProperty("X-Online-Host", URI.create(
                    request.url).getHost());
        }

        // A null list adds no caller headers. setRequestProperty replaces any earlier value of the
        // same key, so among duplicate keys in the list the last one wins.
        if (request.header != null) {
            for (Pair<String, String> pair : request.header) {
                urlConnection.setRequestProperty(pair.getKey(),
                        pair.getValue());
            }
        }
        urlConnection.setRequestProperty("Connection", "close");
    }

    /**
     * 检查网络连接状况，如果网络正常会发起请求，否则返回null并设置<code>lastErrorCode</code>。
     */
    public static QHttpResponse executeWithNetworkCheck(Context context, QHttpRequest request) {
        QHttpResponse response = null;

        // Reset on every call so that a code left by an earlier request is not read as this one's.
        lastErrorCode = -1;
        ConnectivityManager manager = (ConnectivityManager)

        context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without an active network nothing is attempted and the code is 59.
        if (manager.getActiveNetworkInfo() == null) {
            lastErrorCode = 59;
        } else {
            if (manager.getActiveNetworkInfo().isConnected()) {
                // doRequest returns either a filled response or null, and sets lastErrorCode
                // itself on the failures it detects.
                response = doRequest(context, request);
                if (response == null) {
                    SystemConfig.isNetworkAvailable(context);
                }
                // A reply with a non-200 code, including one that came through MiLink, is dropped
                // here.
                if (response == null || response.httpCode != HttpURLConnection.HTTP_OK) {
                    response = null;
                }
            } else {
                lastErrorCode = 60; // 未连接
            }
        }

        return response;

    }

    /**
     * Tries the MiLink channel first when the URL maps to a MiLink command, then falls back to
     * plain HTTP. Returns null on every failure.
     */
    private static QHttpResponse doRequest(Context context, QHttpRequest request) {
        // Marks that the MiLink path was taken and produced no reply. It decides the fallback
        // after the try block and the 7539 report after a successful HTTP fallback.
        boolean miLinkException = false;

        // Read once here; it affects only the plain HTTP path, through openConnection.
        boolean isWap = SystemConfig.isWap(context);
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // This early return leaves lastErrorCode at -1.
        if (networkInfo == null) {
            return null;
        }
        // One response object serves both paths, and only a successful path returns it.
        QHttpResponse qhr = new QHttpResponse();
        String requestUrl = request.url;

        if (Logger.DEBUG) Logger.d("HttpUtils reuqest only use http:" + MiLinkManager.needOnlyUseHttp);

        // The lookup runs before the route is chosen, so every mapped URL reports 7541, even one
        // with useHttp, as milinkFallback expects.
        if (!TextUtils.isEmpty(MiLinkCommand.getCommand(requestUrl))) {
            ReporterUtils.getInstance().reportMilink(0, 7541, requestUrl);
        }
        // The MiLink path is skipped when the request sets useHttp, or when needOnlyUseHttp and
        // needForceMilink are both true.
        if ((!MiLinkManager.needOnlyUseHttp || !request.needForceMilink ) && !request.useHttp) {//MILINK模式

            try {
                //判断是不是通过milink通道:
            	final String milinkCommand = MiLinkCommand.getCommand(requestUrl);
                // With no MiLink command for this URL, miLinkException stays false and the request
                // goes straight to plain HTTP.
                if (TextUtils.isEmpty(milinkCommand)) {
                    MiLinkManager.getInstance().miLinkChannelClient.initUseChannelMode();
                    Logger.e("HttpUtils requestUrl:" + requestUrl);
                } else {
                    ReporterUtils.getInstance().reportMilink(0, 7538, requestUrl);
                    // Set before sending, so every MiLink path that does not return below counts
                    // as a failure and reaches the fallback handling after the try block.
                    miLinkException = true;
                    Logger.e("HttpUtils Transfer requestUrl:" + requestUrl);
                    if (MiLinkManager.getInstance().isMilinkLogined()) {

                        // timespan measures only the blocking sendSyncHttpTransfer call and is
                        // passed to the 7511, 7500 and 7534 reports below.
                        long startTime = System.currentTimeMillis();
                        PacketData packetData = MiLinkManager.getInstance().sendSyncHttpTransfer(requestUrl, request, false);
                        long endTime = System.currentTimeMillis();
                        // stat only drives the log line below; it reflects the network now, not
                        // the transfer result.
                        int stat = SystemConfig.isNetworkAvailable(context) ? 1 : 2;

                        long timespan = endTime - startTime;

                        if (stat == 2) {
                            Log.e("SDK-HttpUtils", "network status unavailable!");
                        }

                        // A null packet only logs and falls through with miLinkException still
                        // true.
                        if (packetData != null) {
	                        final int busCode = packetData.getBusiCode();
	                        final int mnsCode = packetData.getMnsCode();
	                        // These three business codes skip parsing and are reported as
	                        // failures.
	                        if (busCode != 515 && busCode != 519 && busCode != 520) {

	                            // A malformed payload throws InvalidProtocolBufferException, an
	                            // IOException, so it lands in the catch below with code 56 and
	                            // then goes to the fallback handling.
	                            HttpTransfer.ResponseInfo milink_ret = HttpTransfer.ResponseInfo.parseFrom(packetData.getData());
	                            
	                            if (milink_ret != null) {
	                                int responseCode = milink_ret.getCode();
	                                // httpCode is filled for any parsed code, so a non-200 MiLink
	                                // reply carries its code while text stays null.
	                                qhr.httpCode = responseCode;
	
	                                Logger.e("HttpUtils transfer response code:" + responseCode + ",busCode:" + busCode + ",mnsCode:" + mnsCode);
	                                if (responseCode == HttpURLConnection.HTTP_OK) {
	                                    if (Logger.DEBUG) Logger.d("milink_ret.url====", requestUrl);
	                                    if (Logger.DEBUG) Logger.d("milink_ret.data====", milink_ret.getBody());
	                                    // The body bytes come back as sent, with no line
	                                    // rebuilding, so "\r\n" survives here, unlike on the HTTP
	                                    // path; milinkChannel checks the exact bytes.
	                                    qhr.text = milink_ret.getBodyBytes().toByteArray();
	                                }else{
	                                	
	                                	Log.e("SDK-HttpUtils", "milink responseCode:" + responseCode);
	                                	// lastErrorCode takes the status carried in the MiLink
	                                	// reply and keeps it when executeWithNetworkCheck turns
	                                	// the reply into null.
	                                	lastErrorCode = responseCode;
	                                	ReporterUtils.getInstance().reportMilink(timespan, 7511, requestUrl);
	                                }
	                                // Returns for any parsed status code. A non-200 MiLink reply
	                                // does not fall back to HTTP; executeWithNetworkCheck turns it
	                                // into null.
	                                return qhr;
	                            }else{
	                                Logger.d("transfer busCode:" + busCode + ",mnsCode:" + mnsCode);
	                                Logger.e("HttpUtils transfer busCode:" + busCode + ",mnsCode:" + mnsCode);
	                                ReporterUtils.getInstance().reportMilink(timespan,7500, requestUrl + " busCode:" + busCode + ",mnsCode:" + mnsCode);
	                                ReporterUtils.getInstance().reportMilink(timespan,7534, requestUrl + " busCode:" + busCode + ",mnsCode:" + mnsCode);
	                                // The tester runs on its own thread, so this request does not
	                                // wait for the probe.
	                                new MilinkNetworkTester(requestUrl).start();
	                            }

                        	}else{
                        		// These business codes report 7534 with a timespan of 0, unlike
                        		// the branch above.
                        		Logger.d("transfer busCode:" + busCode + ",mnsCode:" + mnsCode);
                                Logger.e("HttpUtils transfer busCode:" + busCode + ",mnsCode:" + mnsCode);
                                ReporterUtils.getInstance().reportMilink(0,7534, requestUrl + " busCode:" + busCode + ",mnsCode:" + mnsCode);
                        	}
                        } else {
                            Logger.e("HttpUtils transfer packetData is null");
                        }
                    } else {
                        // Not logged in: the channel is prepared but nothing is sent, and the
                        // request is treated as a MiLink failure.
                        MiLinkManager.getInstance().miLinkChannelClient.initUseChannelMode();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                lastErrorCode = 56;  //HTTP_MILINK_FAIL

                Logger.e(Log.getStackTraceString(e));
            }

            // One MiLink failure sets needOnlyUseHttp for all later requests, so later requests
            // with needForceMilink skip MiLink. Only a request with needForceMilink falls through
            // to plain HTTP here; others return null with lastErrorCode left at 56 or -1.
            if (miLinkException) {
                MiLinkManager.needOnlyUseHttp = true;
                boolean forceHttp = request.needForceMilink;
                Logger.d("Milink Transfer need http request:"+forceHttp);
                Logger.e("HttpUtils Transfer need http request:"+forceHttp);
                ReporterUtils.getInstance().reportMilink(0,7529, request.url); // 首次MILINK失败

                if (!forceHttp) {
                    Logger.e(">>>>>MILINK TRANSFER REQUEST ERROR, NOT USE HTTP REQUEST<<<<<");
                    return null;
                } else {
                    ReporterUtils.getInstance().reportMilink(0, 7540, request.url);
                    Logger.e(">>>>>MILINK TRANSFER REQUEST ERROR, USE HTTP REQUEST<<<<<");
                }
            }
        } else {
            Logger.e("HttpUtils requestUrl:" + requestUrl);
        }

        boolean isMobile = false;
        // Any network other than Wi-Fi enables the carrier routing in openConnection.
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            isMobile = true;
        }


        HttpURLConnection urlConnection = null;
        try {
            // isWap and isMobile arrive as isWAP and routeLink; on Wi-Fi neither the gateway
            // rewrite nor the ctwap proxy applies.
            urlConnection = openConnection(context, request, isWap, isMobile);
            if (urlConnection == null) {
                lastErrorCode = 58; // Invalid HttpURLConnection
                return null;
            }
            try {
                // For GET this opens the connection; for POST the body write in openConnection has
                // usually connected already. When that write failed and was swallowed, as when
                // errorCodes posts to a closed port, connect tries again and its IOException gives
                // 56. ProtocolException is caught first because it is a subclass of IOException.
                urlConnection.connect();
            } catch (ProtocolException e) {
                lastErrorCode = 55; // HTTP_PROTOCOL_ERROR
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
                return null;
            } catch (IOException e) {
                lastErrorCode = 56; // HTTP_IO_ERROR
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
                return null;
            }

            // An IOException from reading the status goes to the outer catch and gives 57.
            int responseCode = urlConnection.getResponseCode();

            // Starting from an empty string means a 200 reply with no body yields a zero-length
            // array, not null.
            String result = "";
            // Only a 200 body is read. Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n",
            // and the bytes use the platform default charset.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.e("HttpUtils http Response Code:" + responseCode);
                qhr.httpCode = urlConnection.getResponseCode();
                InputStream is = null;
                try {
                    is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String strLine;
                    while ((strLine = reader.readLine()) != null) {
                        result += (strLine + "\n");
                    }
                    reader.close();

                    qhr.text = result.getBytes();
                } catch (IOException e) {
                    // A read failure returns null even after a MiLink fallback; both finally
                    // blocks still close the stream and disconnect.
                    lastErrorCode = 56; // HTTP_IO_ERROR
                    e.printStackTrace();
                    return null;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                if (miLinkException) {
                    // Reports that the plain HTTP fallback succeeded after a MiLink failure.
                    ReporterUtils.getInstance().reportMilink(0, 7539, requestUrl);
                }
                return qhr;
            } else {
                // For non-200 replies the HTTP status itself becomes the error code, e.g. 404.
                lastErrorCode = urlConnection.getResponseCode();
                Logger.e("HttpUtils response code:" + lastErrorCode);
                // Only 403 and 400 replies have their body and header values read. An IOException
                // while reading them is printed and leaves lastErrorCode at the status code.
                if (lastErrorCode == HttpURLConnection.HTTP_FORBIDDEN
                        || lastErrorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    InputStream errorStream = null;
                    try {
                        StringBuilder errStr = new StringBuilder();
                        if (urlConnection != null) {
                            if (urlConnection.getContent() != null) {
                                errorStream = urlConnection.getInputStream();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                                String strLine;
                                while ((strLine = reader.readLine()) != null) {
                                    result += (strLine + "\n");
                                }
                                reader.close();
                            }
                            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                            if (headerFields != null && headerFields.size() > 0) {
                                Iterator<Entry<String, List<String>>> iterator = headerFields.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Entry<String, List<String>> next = iterator.next();
                                    List<String> value = next.getValue();
                                    errStr.append(value.toString());
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (errorStream != null) {
                            errorStream.close();
                        }
                    }
                }
                try {
                    Logger.d("Http Response Code:" + responseCode);
                    Logger.e("HttpUtils http Response Code:" + responseCode);
                    // Every non-200 reply ends here with null.
                    return null;
                } catch (Exception e) {
                    lastErrorCode = 57; // HTTP_REQ_ERROR
                    e.printStackTrace();

                    Logger.e(request.url + "\n" + Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            // Any other exception from connecting or reading the status maps to 57.
            lastErrorCode = 57; // HTTP_REQ_ERROR
            e.printStackTrace();

            Logger.e(request.url + "\n" + Log.getStackTraceString(e));
        } finally {
            // Runs on every exit once the HTTP path has started, including the early returns
            // above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after the outer catch has set 57.
        return null;
    }
}
