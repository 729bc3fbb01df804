package com.zalteno.ixlano.pdfviewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpRequestUtils {

    /**
     * One shared client for every call in this class, so all requests reuse the same connection
     * pool and settings.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * 通用Get请求
     * {@run} <blockquote><pre>
     *        Map<String,Object> queryMap = new HashMap<String,Object>();
     *        queryMap.put("key1", "value1");
     *        queryMap.put("key2", "value2");
     *        String returnStr = doGet("http://host.example/getPlaylist",queryMap);
     *        System.out.println(returnStr);
     *     }<blockquote/></pre>
     * @param url - 请求的URL链接
     * @return 返回值 - 请求的链接返回值
     */
    public static String doGet(String url) {
        // Errors are printed and reported as an empty string, so callers cannot tell a failure
        // from an empty body.
        try {
            return doGet(url, new HashMap<String, Object>());
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 通用Get请求
     * {@run} <blockquote><pre>
     *        Map<String,Object> queryMap = new HashMap<String,Object>();
     *        queryMap.put("key1", "value1");
     *        queryMap.put("key2", "value2");
     *        String returnStr = doGet("http://host.example/getPlaylist",queryMap);
     *        System.out.println(returnStr);
     *     }<blockquote/></pre>
     * @param url - 请求的URL链接
     * @param body - 请求的参数列表
     * @return 返回值 - 请求的链接返回值
     */
    public static String doGet(String url, Map<String,Object> body) throws Exception {
        return doGet(url,new HashMap<>(), body);
    }

    /**
     * 通用Get请求
     * {@run} <blockquote><pre>
     *        Map<String,Object> queryMap = new HashMap<String,Object>();
     *        queryMap.put("key1", "value1");
     *        queryMap.put("key2", "value2");
     *        String returnStr = doGet("http://host.example/getPlaylist",queryMap);
     *        System.out.println(returnStr);
     *     }<blockquote/></pre>
     * @param url - 请求的URL链接
     * @param heads - 请求头
     * @param body - 请求的参数列表
     * @return 返回值 - 请求的链接返回值
     */
    public static String doGet(String url, Map<String,Object> heads, Map<String,Object> body) throws Exception {
        // A bare request is built first only to get an HttpUrl and header builders that start from
        // the given URL.
        Request curRequest = new Request.Builder().url(url).build();

        HttpUrl.Builder httpBuilder = curRequest.url().newBuilder();
        Headers.Builder headerBuilder = curRequest.headers().newBuilder();

        for (Map.Entry<String, Object> entry : heads.entrySet()) {
            // Every header and query value must be a String; any other type throws
            // ClassCastException.
            headerBuilder.add(entry.getKey(), (String) entry.getValue());
        }
        // 填入参数
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            // addQueryParameter encodes each value, and it is appended to any query already in the
            // URL.
            httpBuilder.addQueryParameter(entry.getKey(), (String) entry.getValue());
        }
        Request.Builder requestBuilder = curRequest.newBuilder().url(httpBuilder.build())
                .headers(headerBuilder.build());

        // execute() blocks the calling thread, so these methods must not run on the Android main
        // thread.
        try (Response response = client.newCall(requestBuilder.build()).execute()){
            // The body is read fully before the response closes; the HTTP status is not checked,
            // so error pages come back as text.
            return response.body().string();
        }
    }

    /**
     * 网络请求网络链接中的图片(返回Bitmap)
     * @param url - 图片的网络链接地址
     * @return 返回值 - 返回url地址指向的图片Bitmap图片
     */
    public static Bitmap doGetBitmap(final String url){
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()){
            // decodeStream returns null for data it cannot decode, so null means either a network
            // or a decode failure.
            Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
    public static String doPost(String url,Map<String,Object> heads,Map<String,Object> body,File file,String fileKey) throws Exception {
        Request curRequest = new Request.Builder().url(url).build();

        Headers.Builder headerBuilder = curRequest.headers().newBuilder();

        //添加请求头
        for (Map.Entry<String, Object> entry : heads.entrySet()) {
            headerBuilder.add(entry.getKey(), (String) entry.getValue());
        }

        MultipartBody.Builder multiPartBodyBuilder = new MultipartBody.Builder();
        // 填入参数
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            multiPartBodyBuilder.addFormDataPart(entry.getKey(), (String) entry.getValue());
        }
        // With no file the request is still sent as multipart holding only the form fields.
        if (file != null) {
            String key = "file";
            // The field name falls back to "file" when fileKey is null or empty.
            if (fileKey != null && !fileKey.isEmpty()){ key = fileKey; }
            multiPartBodyBuilder.addFormDataPart(key,file.getName(),RequestBody.create(file, MediaType.parse("application/octet-stream")));
        }

        Request.Builder requestBuilder = curRequest.newBuilder()
                .headers(headerBuilder.build())
                .post(multiPartBodyBuilder.build());

        try (Response response = client.newCall(requestBuilder.build()).execute()){
            return response.body().string();
        }
    }

    /**
     * 上传一个byte流
     * @param url       上传Url
     * @param heads     请求头
     * @param body      请求数据
     * @param fileName 上传的文件名
     * @param fileByte  文件的byte
     * @param fileKey   字段名
     * @return 返回值 服务器端返回的响应的正文内容
     */
    public static String doPost(String url, Map<String, Object> heads, Map<String, Object> body, String fileName, byte[] fileByte, String fileKey) throws Exception {
        Request curRequest = new Request.Builder().url(url).build();

        Headers.Builder headerBuilder = curRequest.headers().newBuilder();

        //添加请求头
        for (Map.Entry<String, Object> entry : heads.entrySet()) {
            headerBuilder.add(entry.getKey(), (String) entry.getValue());
        }

        MultipartBody.Builder multiPartBodyBuilder = new MultipartBody.Builder();
        // 填入参数
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            multiPartBodyBuilder.addFormDataPart(entry.getKey(), (String) entry.getValue());
        }
        // Empty byte arrays are skipped, so the part is left out rather than sent empty; a null
        // array throws here.
        if (fileByte.length >0 ) {
            String key = "file";
            if (fileKey != null && !fileKey.isEmpty()){ key = fileKey; }
            multiPartBodyBuilder.addFormDataPart(key,fileName,RequestBody.create(fileByte, MediaType.parse("application/octet-stream")));
        }

        Request.Builder requestBuilder = curRequest.newBuilder()
                .headers(headerBuilder.build())
                .post(multiPartBodyBuilder.build());

        try (Response response = client.newCall(requestBuilder.build()).execute()){
            return response.body().string();
        }
    }

    /**
     * 上传文件
     * @param url 接口地址
     * @param file 要上传的文件
     * @param fileKey 字段名
     */
    public static String doPost(String url, File file,String fileKey) throws Exception {
        return doPost(url, new HashMap<>(), new HashMap<>(), file, fileKey);
    }

    /**
     * Post请求
     * @param url 接口地址
     * @param heads 需要传的头
     * @param body 需要传的参数
     */
    public static String doPost(String url,Map<String,Object> heads,Map<String,Object> body) throws Exception {
        return doPost(url, heads, body, null, null);
    }

    /**
     * Post请求发送表单数据
     * {@run} <blockquote><pre>
     *        Map<String,Object> queryMap = new HashMap<String,Object>();
     *        queryMap.put("key1", "value1");
     *        queryMap.put("key2", "value2");
     *        String returnStr = doPost("http://host.example/getPlaylist",queryMap);
     *        System.out.println(returnStr);
     *     }<blockquote/></pre>
     * @param url 请求发送到的URL
     * @param body 请求的参数列表
     * @return 返回值 服务器端返回的响应的正文内容
     */
    public static String doPost(String url, Map<String,Object> body) {
        try {
            return doPost(url, new HashMap<String, Object>(), body, null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * {@summary json}处理
     * @param url 请求发送到的URL
     * @param body 请求的参数列表
     * @param heads 请求的头
     * @return 返回值 服务器端返回的响应的正文内容
     */
    private static String json(String url, Map<String,Object> heads, String body) throws IOException {
        Request curRequest = new Request.Builder().url(url).build();
        Headers.Builder headerBuilder = curRequest.headers().newBuilder();

        //添加请求头
        for (Map.Entry<String, Object> entry : heads.entrySet()) {
            headerBuilder.add(entry.getKey(), (String) entry.getValue());
        }

        // The JSON object body is sent as a url-encoded form of its top-level fields.
        FormBody.Builder builder = new FormBody.Builder();
        JSONObject map = JSON.parseObject(body);
        // 填入参数
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            builder.add(entry.getKey(), String.valueOf(entry.getValue()));
        }

        FormBody formBody = builder.build();

        Request.Builder requestBuilder = curRequest.newBuilder()
                .headers(headerBuilder.build())
                .post(formBody);

        try (Response response = client.newCall(requestBuilder.build()).execute()){
            return response.body().string();
        }
    }

    public static String doPost(String url,Map<String,Object> heads,String body) throws IOException {
        return json(url, heads, body);
    }

    public static String doPost(String url,String body){
        try {
            return json(url, new HashMap<String, Object>(), body);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
