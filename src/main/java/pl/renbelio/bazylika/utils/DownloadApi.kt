/*
 * Retrofit interface that issues a GET to a caller-supplied full URL and streams the response body
 * instead of buffering it.
 */
package pl.renbelio.bazylika.utils

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {

    @GET
    @Streaming
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>
}
