/*
 * Holds one HTTP result for BaseRequest: status code, headers, and the body as bytes in response
 * when the code was 200, or as text in msg for any other code. BaseRequest never sets inputStream,
 * so it stays null for those responses.
 */
package ai.solsavia.common.util.http;

import java.io.InputStream;
import java.util.Map;

public class HttpResponse {
    private InputStream inputStream;
    private String msg;
    private byte[] response;
    private int code;
    private Map<String,String> headers;


    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }


    public InputStream getInputStream() {
        return inputStream;
    }

    public String getMsg() {
        return msg;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setHeader(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }
}
