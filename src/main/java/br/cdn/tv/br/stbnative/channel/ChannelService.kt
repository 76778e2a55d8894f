/*
 * Fetches channel data over HTTP through Retrofit with Gson conversion and turns each outcome into
 * a Resource holding a status, optional data and a user-facing message. The base URL is read from
 * Config once, at construction. Both suspend methods handle responses the same way. A successful
 * response yields its body, a 400 or 422 yields the error JSON's "detail" value, other HTTP
 * failures yield a generic message, and a connection failure gets its own message.
 */
package br.cdn.tv.br.stbnative.channel

import android.content.Context
import android.util.Log

import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import java.net.ConnectException

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChannelService(context: Context) {
  private val config = Config(context)
  /**
   * Retrofit's builder throws IllegalArgumentException if this value is not a valid HTTP URL, so
   * constructing the service fails on a bad setting.
   */
  private val baseUrl: String = config[PropertiesEnum.BASE_URL]

  private val retrofit: Retrofit =
      Retrofit.Builder()
          .baseUrl(baseUrl)
          .addConverterFactory(GsonConverterFactory.create())
          .build()

  private val client: ChannelClient = retrofit.create(ChannelClient::class.java)

  suspend fun all(token: String): Resource<List<ChannelData>> =
      try {
        val response = client.all(token)

        Log.i(TAG, "Status: ${response.code()}; Body: ${response.message()}")

        if (!response.isSuccessful) {
          Log.i(TAG, "${response.code()}")
          // For example, an error body {"detail":"x"} becomes message "x". A body that is not
          // JSON, or that lacks "detail", throws JSONException, which the generic catch turns into
          // the unexpected-error message.
          if (response.code() == 422 || response.code() == 400) {
            val json = JSONObject(response.errorBody()!!.string())
            val detail = json.get("detail").toString()

            Resource(status = Status.ERROR, message = detail)
          } else {
            Resource(status = Status.ERROR, message = "Ocorreu um erro inesperado!")
          }
        } else {
          // The body may be null, and it is still wrapped with SUCCESS status.
          val data = response.body()

          Resource(status = Status.SUCCESS, data = data, message = "Logado com sucesso!")
        }
      } catch (e: ConnectException) {
        Resource(status = Status.ERROR, message = "Erro de conexão com o servidor!")
      } catch (e: Exception) {
        Log.i(TAG, e.message.toString())

        Resource(status = Status.ERROR, message = "Ocorreu um erro inesperado!")
      }

  /**
   * Handles responses exactly like all. Note that the client receives the id before the token.
   */
  suspend fun find(token: String, id: Int): Resource<ChannelData> =
      try {
        val response = client.find(id, token)

        Log.i(TAG, "Status: ${response.code()}; Body: ${response.message()}")

        if (!response.isSuccessful) {
          Log.i(TAG, "${response.code()}")
          if (response.code() == 422 || response.code() == 400) {
            val json = JSONObject(response.errorBody()!!.string())
            val detail = json.get("detail").toString()

            Resource(status = Status.ERROR, message = detail)
          } else {
            Resource(status = Status.ERROR, message = "Ocorreu um erro inesperado!")
          }
        } else {
          val data = response.body()

          Resource(status = Status.SUCCESS, data = data, message = "Logado com sucesso!")
        }
      } catch (e: ConnectException) {
        Resource(status = Status.ERROR, message = "Erro de conexão com o servidor!")
      } catch (e: Exception) {
        Log.i(TAG, e.message.toString())

        Resource(status = Status.ERROR, message = "Ocorreu um erro inesperado!")
      }

  companion object {
    private const val TAG = "ChannelService"
  }
}
