package cn.net.dratelix.pdu.api;

/**
 * What a caller of Api hands in to get the server's answer.
 */
public interface ApiCallBack {
    void onResponse(String response, boolean updated);

    void onError(String message);
}
