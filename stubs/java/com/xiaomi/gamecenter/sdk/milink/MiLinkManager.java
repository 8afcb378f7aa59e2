package com.xiaomi.gamecenter.sdk.milink;

import cn.com.evteria.basetool.io.QHttpRequest;
import cn.com.evteria.basetool.utils.Pair;

import com.mi.milink.sdk.aidl.PacketData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xiaomi.gamecenter.milink.msg.HttpTransfer;

/**
 * Stand-in for the SDK's MiLink manager. There is no MiLink server here: the channel is logged in
 * once it is prepared, and a transfer does the request itself over HTTP, as the channel's server
 * would, and answers its status and body as a ResponseInfo.
 */
public class MiLinkManager {

    public static boolean needOnlyUseHttp = false;

    private static final MiLinkManager INSTANCE = new MiLinkManager();

    public ChannelClient miLinkChannelClient = new ChannelClient();

    public static MiLinkManager getInstance() {
        return INSTANCE;
    }

    public boolean isMilinkLogined() {
        return miLinkChannelClient.prepared;
    }

    /** Returns null when the URL cannot be reached; the last argument is not used here. */
    public PacketData sendSyncHttpTransfer(String url, QHttpRequest request, boolean unused) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (request.header != null) {
                for (Pair<String, String> pair : request.header) {
                    connection.setRequestProperty(pair.getKey(), pair.getValue());
                }
            }
            if (request.body != null && request.body.length > 0) {
                connection.setRequestProperty("Content-Type", request.contentType);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
                in.close();
            }
            return new PacketData(0, 0, HttpTransfer.ResponseInfo.newBuilder().setCode(code)
                    .setBody(body.toString(StandardCharsets.UTF_8)).build().toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    public static class ChannelClient {

        private boolean prepared;

        public void initUseChannelMode() {
            prepared = true;
        }
    }
}
