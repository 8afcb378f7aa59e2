/*
 * Runs the network probe of HttpUtils.testMilinkNetworkStatus for one URL on a separate thread, so
 * the caller never waits for it.
 */
package cn.com.evteria.basetool.io;

/**
 * 在后台线程中检测MiLink网络状态。
 */
public class MilinkNetworkTester extends Thread {

    private final String url;

    public MilinkNetworkTester(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpUtils.testMilinkNetworkStatus(url);
    }
}
