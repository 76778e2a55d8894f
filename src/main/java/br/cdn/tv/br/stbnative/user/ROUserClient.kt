/*
 * Fetches every user as a Retrofit response wrapping a UserDTO list.
 */
package br.cdn.tv.br.stbnative.user

import retrofit2.Response
import retrofit2.http.GET

// read only client
interface ROUserClient {

    @GET("tribes/users/")
    suspend fun all(): Response<List<UserDTO>>

}
