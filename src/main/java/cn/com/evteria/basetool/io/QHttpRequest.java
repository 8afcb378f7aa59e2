/*
 * Holds one request's settings, read by HttpUtils: a non-empty body makes it a POST, and useHttp
 * and needForceMilink steer the MiLink routing.
 */
package cn.com.evteria.basetool.io;

import cn.com.evteria.basetool.utils.Pair;

import java.util.List;

/**
 * 一个HTTP请求：没有请求体时按GET执行，有请求体时按POST执行。
 */
public class QHttpRequest {

    public String url;

    public byte[] body;

    public String contentType;

    public List<Pair<String, String>> header;

    /** MiLink失败后仍可走HTTP。 */
    public boolean needForceMilink;

    /** 不走MiLink通道。 */
    public boolean useHttp;

    public int getReadTimeout() {
        return 15000;
    }
}
