/*
 * Sends one real request from the command line through HttpUtils.execute. It takes the URL from
 * the url system property and an optional body from body, then prints the status and body, or null
 * with lastErrorCode.
 */
package cn.com.evteria.basetool.io;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: mvn -q test -Dtest=HttpUtilsExample -Durl=URL [-Dbody=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsExample {

    @Test
    public void send() {
        QHttpRequest request = new QHttpRequest();
        request.url = System.getProperty("url");
        String body = System.getProperty("body");
        // A body makes the request a POST with text/plain; without one it is a GET.
        if (body != null) {
            request.body = body.getBytes();
            request.contentType = "text/plain";
        }
        QHttpResponse response = HttpUtils.execute(RuntimeEnvironment.getApplication(), request);
        if (response != null) {
            System.out.println(response.httpCode + "\n" + new String(response.text));
        } else {
            System.out.println("null " + HttpUtils.lastErrorCode);
        }
    }
}
