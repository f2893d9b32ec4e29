package com.dorlator;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // Sends the params form-encoded with the given method and returns the JSON the page answers
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params)
            throws IOException, JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpUriRequest request;
        if (method.equals("POST")) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params));
            request = post;
        } else {
            request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
        }
        String response = EntityUtils.toString(httpclient.execute(request).getEntity());
        return new JSONObject(response);
    }
}
