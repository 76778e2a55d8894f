/*
 * Retrofit endpoint that fetches the update XML as a Response of Update.
 */
package br.cdn.tv.br.stbnative.update

import retrofit2.Response
import retrofit2.http.GET

interface UpdateClient {

  @GET("/apks/update-stb.xml")
  suspend fun getXml() : Response<Update>
}
