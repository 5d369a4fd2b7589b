/*
 * Declares a Retrofit endpoint that fetches any absolute URL as a streamed, unbuffered body.
 */
package com.dravanex.pinterestdownloader.service

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
