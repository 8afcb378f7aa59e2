/*
 * Exercises HttpUtils under Robolectric against a local HttpServer. The server records each
 * request's method, URI, headers and body, and replies 200 with a fixed two-line text, or 404 for
 * any URI containing "missing". The tests cover GET and POST, each error code, MiLink routing and
 * fallback, carrier gateway routing and the network probe. MiLink outcomes are read back from log
 * entries with the ReporterUtils tag, whose first word is the report code. setUp resets the shared
 * MiLink flag and channel client because they persist across requests.
 */
package cn.com.evteria.basetool.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.evteria.basetool.utils.Pair;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.milink.MiLinkManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * The "\r\n" lets tests tell the HTTP path, which rebuilds lines with "\n", from the MiLink
     * path, which returns the bytes as sent. It also holds the probe's marker text.
     */
    private static final String REPLY = "milink.test\r\nok";

    private HttpServer server;
    private String base;
    /**
     * volatile because the handler runs on the server's thread while the test reads these fields
     * afterwards.
     */
    private volatile String seen;
    private volatile Headers seenHeaders;
    private volatile String seenBody;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and base records it for building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            seenHeaders = exchange.getRequestHeaders();
            seenBody = new String(exchange.getRequestBody().readAllBytes());
            byte[] reply = REPLY.getBytes();
            // The 404 is sent with length -1, which means no body.
            boolean missing = seen.contains("missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : reply.length);
            if (!missing) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        resetMilink();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the command mappings set by the MiLink tests, so they do not leak into other
        // tests through shared system properties.
        System.clearProperty("milink.command." + base + "/mapped");
        System.clearProperty("milink.command." + base + "/missing");
    }

    @Test
    public void getAndPost() {
        // A null body gives GET, and the reply's "\r\n" comes back as "\n" plus a trailing "\n".
        QHttpResponse response = HttpUtils.execute(context(), request(base + "/get", null));
        assertEquals(200, response.httpCode);
        assertEquals("milink.test\nok\n", new String(response.text));
        assertEquals("GET /get", seen);

        QHttpRequest post = request(base + "/post", "a=1");
        post.contentType = "text/plain";
        post.header = Arrays.asList(new Pair<>("X-Caller", "yes"));
        assertEquals("milink.test\nok\n", new String(HttpUtils.execute(context(), post).text));
        assertEquals("POST /post", seen);
        assertEquals("text/plain", seenHeaders.getFirst("Content-Type"));
        assertEquals("yes", seenHeaders.getFirst("X-Caller"));
        assertEquals("a=1", seenBody);
    }

    @Test
    public void errorCodes() throws IOException {
        // A 404 from the server gives a null result, with the status itself as the error code.
        assertNull(HttpUtils.execute(context(), request(base + "/missing", null)));
        assertEquals(404, HttpUtils.lastErrorCode);

        // A port from closedPort has nothing listening, so the POST fails to connect and gives 56.
        assertNull(HttpUtils.execute(context(), request("http://127.0.0.1:" + closedPort() + "/", "a=1")));
        assertEquals(56, HttpUtils.lastErrorCode);

        // A disconnected mobile network gives 60, and no request is sent.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(HttpUtils.execute(context(), request(base + "/get", null)));
        assertEquals(60, HttpUtils.lastErrorCode);

        // No active network at all gives 59.
        setNetwork(null);
        assertNull(HttpUtils.execute(context(), request(base + "/get", null)));
        assertEquals(59, HttpUtils.lastErrorCode);
    }

    @Test
    public void milinkChannel() {
        // Maps both URLs to a MiLink command through system properties keyed on the full URL; the
        // assertions below expect the transfer to succeed after initUseChannelMode.
        System.setProperty("milink.command." + base + "/mapped", "test.echo");
        System.setProperty("milink.command." + base + "/missing", "test.echo");
        MiLinkManager.getInstance().miLinkChannelClient.initUseChannelMode();

        QHttpResponse response = HttpUtils.execute(context(), request(base + "/mapped", null));
        // The MiLink body comes back byte for byte, "\r\n" included, and only the 7541 and 7538
        // reports appear.
        assertArrayEquals(REPLY.getBytes(), response.text);
        assertEquals(Arrays.asList("7541", "7538"), reportCodes());

        // /missing goes through MiLink to a 404: the result is null, 7511 is reported and there is
        // no HTTP fallback.
        assertNull(HttpUtils.execute(context(), request(base + "/missing", null)));
        assertTrue(reportCodes().contains("7511"));
    }

    @Test
    public void milinkFallback() {
        System.setProperty("milink.command." + base + "/mapped", "test.echo");
        // Here the channel is not prepared, so the mapped request fails on MiLink. Since
        // needForceMilink is false, the call returns null and sets needOnlyUseHttp.
        assertNull(HttpUtils.execute(context(), request(base + "/mapped", null)));
        assertTrue(MiLinkManager.needOnlyUseHttp);
        assertEquals(Arrays.asList("7541", "7538", "7529"), reportCodes());

        resetMilink();
        // With needForceMilink the same failure falls through to HTTP, adding the 7540 and 7539
        // reports.
        QHttpRequest forced = request(base + "/mapped", null);
        forced.needForceMilink = true;
        assertEquals("milink.test\nok\n", new String(HttpUtils.execute(context(), forced).text));
        assertTrue(MiLinkManager.needOnlyUseHttp);
        assertEquals(Arrays.asList("7541", "7538", "7529", "7540", "7539"), reportCodes());

        resetMilink();
        MiLinkManager.getInstance().miLinkChannelClient.initUseChannelMode();
        QHttpRequest plain = request(base + "/mapped", null);
        // useHttp skips MiLink entirely, so only the 7541 report remains and the body has the HTTP
        // line form.
        plain.useHttp = true;
        assertEquals("milink.test\nok\n", new String(HttpUtils.execute(context(), plain).text));
        assertEquals(Arrays.asList("7541"), reportCodes());
    }

    @Test
    public void carrierGateway() {
        // A cmwap mobile network, with the default proxy aimed at the local server. The server
        // sees the gateway URL with path and query kept, and X-Online-Host carries the original
        // host.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("cmwap");
        setNetwork(mobile);
        withProxy(server.getAddress().getPort(), () -> {
            QHttpResponse response = HttpUtils.execute(context(), request("http://origin.example/path?q=1", null));
            assertEquals("milink.test\nok\n", new String(response.text));
            assertEquals("GET http://10.0.0.172/path?q=1", seen);
            assertEquals("origin.example", seenHeaders.getFirst("X-Online-Host"));
        });

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The same access point name on Wi-Fi is ignored by SystemConfig, so the URL is left alone
        // and no X-Online-Host is sent.
        shadowOf(wifi).setExtraInfo("cmwap");
        setNetwork(wifi);
        withProxy(server.getAddress().getPort(), () -> {
            HttpUtils.execute(context(), request("http://origin.example/path?q=1", null));
            assertEquals("GET http://origin.example/path?q=1", seen);
            assertNull(seenHeaders.getFirst("X-Online-Host"));
        });
    }

    @Test
    public void networkProbe() throws IOException {
        // The probe reaches the local server through the proxy and gets the marker text, so the
        // timespan is a real time below the failure value.
        withProxy(server.getAddress().getPort(), () -> probe("http://probe.example/a"));
        assertTrue(seen.startsWith("GET http://status.example/t.html?time="));
        // A report reads as code, timespan and url separated by spaces.
        String[] report = reports().get(0).split(" ");
        assertEquals("7514", report[0]);
        assertTrue(Long.parseLong(report[1]) < 100000000L);
        assertEquals("http://probe.example/a", report[2]);

        ShadowLog.reset();
        // A proxy on a closed port makes the probe fail, so the report carries the fixed failure
        // timespan.
        withProxy(closedPort(), () -> probe("http://probe.example/b"));
        assertEquals(Arrays.asList("7514 100000000 http://probe.example/b"), reports());
    }

    private static void probe(String url) {
        MilinkNetworkTester tester = new MilinkNetworkTester(url);
        tester.start();
        try {
            // join waits for the thread, so the report is logged before the assertions read it.
            tester.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Points the default proxy at a local port through system properties and clears them again,
     * even if run throws.
     */
    private static void withProxy(int port, Runnable run) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            // Checks that the default ProxySelector now routes the gateway address to the given
            // port, so a rewritten request reaches the local server.
            assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", port), ProxySelector.getDefault()
                    .select(URI.create("http://10.0.0.172/")).get(0).address());
            run.run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Clears needOnlyUseHttp, installs a fresh channel client and clears the log, so each test
     * starts with no reports.
     */
    private static void resetMilink() {
        MiLinkManager.needOnlyUseHttp = false;
        MiLinkManager.getInstance().miLinkChannelClient = new MiLinkManager.ChannelClient();
        ShadowLog.reset();
    }

    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReporterUtils")) {
            reports.add(item.msg);
        }
        return reports;
    }

    private static List<String> reportCodes() {
        List<String> codes = new ArrayList<>();
        for (String report : reports()) {
            // Keeps only the first word of each report, the code.
            codes.add(report.split(" ")[0]);
        }
        return codes;
    }

    private static int closedPort() throws IOException {
        // Binds a free port and closes it on return, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Passing null leaves no active network.
     */
    private static void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static QHttpRequest request(String url, String body) {
        QHttpRequest request = new QHttpRequest();
        request.url = url;
        // A null body stays null, which gives a GET.
        request.body = body == null ? null : body.getBytes();
        return request;
    }
}
