package com.ixlano.www.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object OkHttpRequestUtils {
    val TAG = "OkHttpRequestUtils"
    /**
     * One shared client, so its connection pool and threads are reused by every call except
     * upload.
     */
    private val client = OkHttpClient()

    /**
     * get请求
     *
     * @return 请求到的String,失败时返回空串
     */
    fun doGet(url: String): String {
        try {
            // Header and query exceptions are swallowed here, so a failed request and an empty
            // body both come back as "".
            return doGet(url, HashMap())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * get请求,有参数
     *
     * @return 请求到的String
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doGet(url: String, query: Map<String, Any>): String {
        return doGet(url, HashMap(), query)
    }


    /**
     * post formupload with header + 单个文件
     *
     * @param url    请求地址
     * @param header 请求头
     * @param parameter
     * @param file
     * @return string
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doPost(
        url: String,
        header: Map<String, Any>, parameter: Map<String, Any>, file: File? = null,
        fileFormName: String? = null
    ): String {

        //头信息
        val headersBuilder = Request.Builder().url(url).build().headers.newBuilder()
        for ((key, value) in header) {
            // Every header and form value must be a String; any other type makes the cast throw
            // ClassCastException.
            headersBuilder.add(key, value as String)
        }
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in parameter) {
            multipartBodyBuilder.addFormDataPart(key, value as String)
        }
        // With no file, the multipart body holds only the text parts.
        file?.let {
            multipartBodyBuilder.addFormDataPart(
                if (fileFormName == null || fileFormName == "") {
                    "file"
                } else {
                    fileFormName
                }, file.name, file.asRequestBody(
                    "application/octet-stream".toMediaTypeOrNull()
                )
            )
        }
        //得到请求地址
        val request = Request.Builder().headers(headersBuilder.build()).url(url).post(
            multipartBodyBuilder.build()
        ).build()
        //得到请求体
        client.newCall(request).execute().use { response -> return response.body!!.string() }
    }


    /**
     * get请求,有header和参数
     *
     * @param header  header字段
     * @param query   参数
     * @param url     请求网站的Url
     * @return 请求到的String
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doGet(
        url: String,
        header: Map<String, Any>,
        query: Map<String, Any>
    ): String {
        val builder = Request.Builder()
        // Parsing the URL once yields a builder the query is appended to, so query parameters
        // already in the URL are kept.
        val urlBuilder = builder.url(url).build().url.newBuilder()
        var headersBuilder = builder.url(url).build().headers.newBuilder()
        for ((key, value) in header) {
            headersBuilder.add(key, value as String)
        }
        // Adds a Content-Type header to a GET without a body. A Content-Type passed in the header
        // map is also kept, giving two values.
        headersBuilder.add("Content-Type", "application/json; charset=utf-8")
        //如果设有参数
        for ((key, value) in query) {
            //将参数和值放入url中
            urlBuilder.addQueryParameter(key, value as String)
        }

        //得到请求地址
        val request = builder.url(urlBuilder.build()).headers(headersBuilder.build()).build()
        //得到请求体
        client.newCall(request).execute().use { response -> return response.body!!.string() }
    }

    /**
     * get请求图片
     *
     * @param url     图片地址
     * @return 图片,失败时返回null
     */
    fun doGetBitmap(
        url: String
    ): Bitmap? {
        //得到请求地址
        val request = Request.Builder().url(url).build()
        try {
            // decodeStream returns null on undecodable data, so null means either a network
            // failure or bad image bytes.
            client.newCall(request).execute().use { response ->
                return BitmapFactory.decodeStream(
                    response.body!!
                        .byteStream()
                )
            }
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * post multipart with header + 文件字节,对应文件名
     *
     * @param url          请求地址
     * @param header       请求头信息
     * @param parameter    请求参数
     * @param fileName
     * @param fileByte
     * @param fileFormName form表单中file字段名
     * @return string
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doPost(
        url: String,
        header: Map<String, Any>,
        parameter: Map<String, Any>,
        fileName: String,
        fileByte: ByteArray,
        fileFormName: String?
    ): String {

        //头信息
        var headersBuilder = Request.Builder().url(url).build().headers.newBuilder()
        for ((key, value) in header) {
            headersBuilder.add(key, value as String)
        }
        //Form表单对象，支持文件
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        //参数
        for ((key, value) in parameter) {
            multipartBodyBuilder.addFormDataPart(key, value as String)
        }

        // An empty array sends no file part, even if a name is given.
        if (fileByte.isNotEmpty()) {
            multipartBodyBuilder.addFormDataPart(
                if (fileFormName == null || fileFormName == "") {
                    "file"
                } else {
                    fileFormName
                },
                fileName,
                fileByte.toRequestBody(
                    "application/octet-stream".toMediaTypeOrNull(),
                    0,
                    fileByte.size
                )
            )
        }
        //得到请求地址
        val request = Request.Builder().headers(headersBuilder.build()).url(url)
            .post(multipartBodyBuilder.build()).build()
        //得到请求体
        client.newCall(request).execute().use { response -> return response.body!!.string() }

    }

    /**
     * post formbding 对应file传入文件名
     *
     * @param url          请求地址
     * @param file         file
     * @param fileFormName 文件表名
     * @return string
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doPost(url: String, file: File, fileFormName: String): String {
        return doPost(url, HashMap(), HashMap(), file, fileFormName)
    }

    /**
     * post formbding  对应parameter
     *
     * @param url       请求地址
     * @param parameter 参数
     * @return string,失败时返回空串
     */
    fun doPost(url: String, parameter: Map<String, Any>): String {
        try {
            return doPost(url, HashMap(), parameter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 将json转为表单参数后post请求
     *
     * @param json
     * @param url
     * @return string
     * @throws IOException IO异常
     */
    @Throws(IOException::class)
    private fun postJsonAsForm(
        url: String,
        header: Map<String, Any>,
        json: String
    ): String {

        //头信息
        var headersBuilder = Request.Builder().url(url).build().headers.newBuilder()
        for ((key, value) in header) {
            headersBuilder.add(key, value as String)
        }
        val builder: FormBody.Builder = FormBody.Builder()
        // The JSON is flattened into url-encoded form fields, so the request is not sent as a JSON
        // body.
        val map = JsonToMap.toMap(json)
        for ((key, value) in map) {
            builder.add(key, value)
        }
        val requestBody: RequestBody = builder.build()

        val request = Request.Builder().headers(headersBuilder.build()).url(url).post(requestBody).build()
        //得到请求体
        client.newCall(request).execute().use { response -> return response.body!!.string() }
    }


    /**
     * post json 传递
     *
     * @param url       请求地址
     * @param header    头信息
     * @param json      json字符串
     * @return string,失败时返回空串
     */
    fun doPost(url: String, header: Map<String, Any>, json: String): String {
        try {
            return postJsonAsForm(url, header, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * post json 传递
     *
     * @param url     请求地址
     * @param json    json字符串
     * @return string,失败时返回空串
     */
    fun doPost(url: String, json: String): String {
        try {
            return postJsonAsForm(url, HashMap(), json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun upload(url: String, file: File) {
        // Upload failures are only logged; the response is closed unread.
        try {
            val body =
                file.asRequestBody(
                    "application/octet-stream".toMediaTypeOrNull()
                )
            val requestBody: RequestBody =
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("name", file.name)
                    .addFormDataPart("file", file.name, body)
                    .build()
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            // A separate client with a 10s connect and 15s write timeout, built on every call.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().close()
        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
        }
    }

    /**
     * post formbding with header 不包含图片
     *
     * @param url          请求地址
     * @param header       请求头
     * @param parameter    参数
     * @return string
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doPost(
        url: String, header: Map<String, Any>, parameter: Map<String, Any>
    ): String {
        // The file is null, so this sends a text-only multipart form.
        return doPost(url, header, parameter, null)
    }

    /**
     * post formbding with header 含file
     *
     * @param url          请求地址
     * @param header       请求头
     * @param parameter    参数
     * @param file         文件
     * @return string
     * @throws Exception
     */
    @Throws(Exception::class)
    fun doPost(
        url: String, header: Map<String, Any>, parameter: Map<String, Any>, file: File?
    ): String {
        return doPost(url, header, parameter, file, null)
    }
}
