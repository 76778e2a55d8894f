/*
 * Retrofit write calls for users: create POSTs a new user; update and toggleStatus PUT to one
 * per-user path.
 */
package br.cdn.tv.br.stbnative.user

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface UserClient {

    @PUT("tribes/users/{id}")
    suspend fun update(@Body deviceCreationDTO: UserCreationDTO, @Path("id") id: Int): Response<UserCreationResponseDTO>

    /**
     * Same route as update, but the body holds only is_active.
     */
    @PUT("tribes/users/{id}")
    suspend fun toggleStatus(@Body statusDTO: StatusDTO, @Path("id") id: Int): Response<UserCreationResponseDTO>

    @POST("tribes/users/")
    suspend fun create(@Body deviceCreationDTO: UserCreationDTO): Response<UserCreationResponseDTO>

}
