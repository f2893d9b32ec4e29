/*
 * Sends the params as a URL-encoded form in a POST to url and parses the whole response body as
 * one JSON object. A body that is not a JSON object raises JSONException to the caller.
 */
package com.dorlator;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // Posts the params form-encoded (the site's pages take only POST) and returns the JSON the page answers
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params)
            throws IOException, JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params));
        String response = EntityUtils.toString(httpclient.execute(request).getEntity());
        // The body is already read into a string here, so shutting down the client's connections
        // cannot cut the read short.
        httpclient.getConnectionManager().shutdown();
        return new JSONObject(response);
    }
}
