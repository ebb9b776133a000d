// Stands in for xUtils 2's RequestParams: query-string pairs and files for a multipart body.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final StringBuilder query = new StringBuilder();
    private final Map<String, File> files = new LinkedHashMap<String, File>();

    /** Goes on the URL for GET and POST alike, URL-encoded as UTF-8; a null value goes as empty. */
    public void addQueryStringParameter(String name, String value) {
        query.append(query.length() == 0 ? "" : "&").append(encode(name)).append('=')
                .append(encode(value == null ? "" : value));
    }

    /** A file makes a POST's body multipart/form-data. */
    public void addBodyParameter(String name, File file) {
        files.put(name, file);
    }

    public String appendQuery(String url) {
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    public Map<String, File> getFiles() {
        return files;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
