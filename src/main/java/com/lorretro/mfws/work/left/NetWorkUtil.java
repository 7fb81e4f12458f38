/*
 * Sends form parameters by POST and returns the response body as text, or a fixed Chinese error
 * message when the request fails.
 */
package com.lorretro.mfws.work.left;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetWorkUtil {

    /**
     * The encoding error and the initial value both give "URL有误", ClientProtocolException gives
     * "连接失败" and other IOExceptions give "服务器有误". Runtime exceptions are not caught and propagate
     * to the caller.
     */
    public static String httpPost(String url, List<NameValuePair> params) {
        HttpPost httpRequest = new HttpPost(url);
        String strResult = "URL有误";
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            strResult = EntityUtils.toString(httpResponse.getEntity()); 
        }
        catch (UnsupportedEncodingException e) {
            strResult = "URL有误";
        }
        catch (ClientProtocolException e) {
            strResult = "连接失败";
        }
        catch(IOException e) {
            strResult = "服务器有误";
        } 
        return strResult;
    }

}
