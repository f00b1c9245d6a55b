/*
 * Gives the NewPipe extractor an HTTP transport backed by one shared OkHttpClient. init lazily
 * builds the single instance. execute converts each extractor Request into an OkHttp call and
 * converts the reply back into an extractor Response, with the body read fully into a string.
 */
package com.valsatix.filmbashqurghuch.network

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import java.util.concurrent.TimeUnit

class DownloaderImpl private constructor(private val client: OkHttpClient) : Downloader() {

    companion object {
        @Volatile private var instance: DownloaderImpl? = null
        fun init(): DownloaderImpl {
            // Double-checked locking: concurrent first callers that miss the volatile read
            // re-check inside the lock, so only one client is ever built.
            return instance ?: synchronized(this) {
                instance ?: DownloaderImpl(
                    OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()
                ).also { instance = it }
            }
        }
    }

    override fun execute(request: Request): Response {
        val method = request.httpMethod()
        val url = request.url()
        val headers = request.headers()
        val dataToSend = request.dataToSend()

        val rb = okhttp3.Request.Builder().url(url).addHeader(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"
        )
        // A request header with values replaces the default User-Agent or any earlier value,
        // because removeHeader runs before the values are added; null or empty lists are skipped.
        headers.forEach { (name, list) ->
            if (!list.isNullOrEmpty()) {
                rb.removeHeader(name)
                list.forEach { v -> rb.addHeader(name, v) }
            }
        }
        // Null data sends no body.
        val body = dataToSend?.toRequestBody()
        rb.method(method, body)
        // use closes the response after the body is read; a missing body becomes "", and the
        // reported URL is the final one after redirects.
        client.newCall(rb.build()).execute().use { resp ->
            val responseBodyStr = resp.body?.string() ?: ""
            return Response(
                resp.code,
                resp.message,
                resp.headers.toMultimap(),
                responseBodyStr,
                resp.request.url.toString()
            )
        }
    }
}
