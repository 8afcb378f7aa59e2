/*
 * Carries the status code and body bytes that HttpUtils returns for a request.
 */
package cn.com.evteria.basetool.io;

/**
 * 请求的结果：HTTP状态码与响应体。
 */
public class QHttpResponse {

    public int httpCode;

    public byte[] text;
}
