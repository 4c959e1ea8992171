// Stands in for the vendor SDK's WebSocket transport settings message (remote sync).
package com.rendator.sdk.pb;

public class WebSocketSettings {
    private String webSocketURL = "";
    private boolean logJSONPayload;

    public String getWebSocketURL() { return webSocketURL; }
    public void setWebSocketURL(String webSocketURL) { this.webSocketURL = webSocketURL; }
    public void setLogJSONPayload(boolean logJSONPayload) { this.logJSONPayload = logJSONPayload; }
}
