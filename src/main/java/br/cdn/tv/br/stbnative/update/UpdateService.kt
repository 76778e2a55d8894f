/*
 * Fetches the update XML from the configured base URL and turns it into a Resource holding either
 * an Update or an error message with a null payload. getXml makes an OkHttp call, reads the body
 * as text and hands it to parseUpdateFromResponse, which deserializes it with Simple XML.
 * Non-success HTTP codes, IOExceptions and unparseable bodies come back as error results rather
 * than thrown exceptions.
 */
package br.cdn.tv.br.stbnative.update

import android.content.Context
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.converter.jaxb.JaxbConverterFactory

class UpdateService(context: Context) {

  companion object {
    private const val TAG = "UpdateService"
  }

  private val config: Config = Config(context)
  private val baseUrl: String? = config.get(PropertiesEnum.BASE_URL)

  private val retrofit: Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .addConverterFactory(JaxbConverterFactory.create())
    .build()

  private val client: UpdateClient = retrofit.create(UpdateClient::class.java)

  suspend fun getXml(): Resource<Update?> {
    val url = "$baseUrl" + "/apks/update-stb.xml"

    val client = OkHttpClient()
    val request = Request.Builder()
      .url(url)
      .build()

    val call = client.newCall(request)

    return try {
      // execute blocks the calling thread even though getXml is suspend, so callers must run it
      // off the main thread.
      val response = call.execute()
      if (response.isSuccessful) {
        val responseBody = response.body
        val xmlResponse = responseBody?.string()
        val update = parseUpdateFromResponse(xmlResponse)
        if (update != null) Resource.success(update) else Resource.error("Erro na leitura da atualização", null)
      } else {
        response.close()
        Resource.error("Erro na requisição", null)
      }
    } catch (e: IOException) {
      Resource.error("Erro na requisição: ${e.message}", null)
    }
  }

  private fun parseUpdateFromResponse(responseBody: String?): Update? {
    // A null body skips parsing and falls through to return null, which getXml reports as a read
    // error.
    responseBody?.apply {
      return try {
        val persister = Persister()
        persister.read(Update::class.java, this.reader())
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    }
    return null
  }
}
