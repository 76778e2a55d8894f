/*
 * Retrofit interface for the VOD backend, called from coroutines. all supplies the categories that
 * ListFragment.bindData shows, and metadata returns VODFullInfo.
 */
package br.cdn.tv.br.stbnative.vod

import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VodClient {
    @GET("/vod/categories/{email}/1")
    suspend fun all(@Path("email") email: String, @Query("t") token: String): Response<List<CategoryDTO>>

    @POST("/email/purchase?tbox=YOUR_TBOX_TOKEN&lang=pt")
    suspend fun sendEmail(
        @Query("providerUrl") providerName: String,
        @Query("user") userName: String,
        @Query("email") email: String,
        @Query("movie_name") vodName: String
    )

    @GET("/app/metadata/{email}/1/{name}")
    suspend fun metadata(@Path("email") email: String, @Path("name") name: String, @Query("t") token: String): Response<VODFullInfo>

    /**
     * Unlike the other paths, this one has no leading slash, so Retrofit resolves it against the
     * base URL's path rather than the host root.
     */
    @GET("accounts/tvod/{email}/{vodName}")
    suspend fun verifyVodInformation(
        @Path("email") email: String,
        @Path("vodName") vodName: String
    )
}
