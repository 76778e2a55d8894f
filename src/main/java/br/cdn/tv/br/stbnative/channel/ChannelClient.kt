/*
 * Retrofit channel queries, either the full list or one channel by id, each sending the session
 * token as query parameter t.
 */
package br.cdn.tv.br.stbnative.channel

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ChannelClient {

    @GET("/channels")
    suspend fun all(@Query("t") token: String): Response<List<ChannelData>>

    @GET("/channels/{id}")
    suspend fun find(@Path("id") id: Int, @Query("t") token: String): Response<ChannelData>
}
