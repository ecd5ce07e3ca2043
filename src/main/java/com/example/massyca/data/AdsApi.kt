/*
 * Shares one OkHttpClient across three ad endpoints. fetch and trackImpression run blocking calls
 * on the IO dispatcher, so any coroutine context may call them, while clickUrl does no I/O. The id
 * that fetch reads is the key the other two take.
 */
package com.example.massyca.data

import com.example.massyca.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client des publicités : récupère la création d'une zone, signale les affichages
 *  et construit l'URL de clic. Les erreurs réseau ou de parsing donnent `null`. */
object AdsApi {
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    suspend fun fetch(zone: String): AdCreative? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${Config.API}/promos?zone=$zone&platform=mobile").get().build()
            client.newCall(req).execute().use { r ->
                if (r.code == 204 || !r.isSuccessful) return@withContext null
                // A missing body parses as an empty object, which then fails the data lookup
                // below.
                val json = JSONObject(r.body?.string() ?: "{}")
                val a = json.optJSONObject("data") ?: return@withContext null
                val z = a.optJSONObject("zone") ?: JSONObject()
                val image = a.optString("image"); if (image.isBlank()) return@withContext null
                // A missing zone gives 1:1, and a 0 or negative side is raised to 1.
                AdCreative(
                    a.optString("_id"), a.strOrNull("title") ?: "Publicité", image,
                    z.optInt("aspectW", 1).coerceAtLeast(1), z.optInt("aspectH", 1).coerceAtLeast(1),
                    a.optString("click")
                )
            }
        } catch (_: Exception) { null }
    }

    suspend fun trackImpression(adId: String) {
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("platform", "mobile").toString().toRequestBody(JSON)
                val req = Request.Builder().url("${Config.API}/promos/$adId/view").post(body).build()
                // The response is closed unread to release the connection, and failures are
                // ignored.
                client.newCall(req).execute().close()
            } catch (_: Exception) {}
        }
    }

    /**
     * Uses BASE_URL rather than API and makes no request.
     */
    fun clickUrl(adId: String): String = "${Config.BASE_URL}/api/v1/promos/$adId/go?platform=mobile"
}
