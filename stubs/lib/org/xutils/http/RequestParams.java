/*
 * Stand-in for xUtils3's RequestParams: the URL, form body and query-string parameters of a request.
 */
package org.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final String uri;
    private final List<String[]> bodyParams = new ArrayList<>();
    private final List<String[]> queryParams = new ArrayList<>();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Only string pairs are kept and the body is always form-encoded; xUtils3 also takes files and
     * other kinds of body.
     */
    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public String getBody() {
        return encode(bodyParams);
    }

    public String getQueryString() {
        return queryParams.isEmpty() ? "" : (uri.contains("?") ? "&" : "?") + encode(queryParams);
    }

    private static String encode(List<String[]> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (String[] param : params) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return uri + getQueryString() + (bodyParams.isEmpty() ? "" : "&" + getBody());
    }
}
