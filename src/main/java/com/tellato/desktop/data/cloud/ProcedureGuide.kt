package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.HFLocale
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage

import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.net.SocketTimeoutException

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ── Filed-manual AI assistant ───────────────────────────────────────────────

/** Dedicated client for the manual assistant, with its own 120s request budget. */
val manualAiHttp = HttpClient {
    // The request timeout bounds the whole call, and the socket timeout bounds each gap between
    // packets.
    install(HttpTimeout) {
        requestTimeoutMillis = 120_000
        socketTimeoutMillis = 120_000
        connectTimeoutMillis = 20_000
    }
}

/**
 * The procedure-guide edge function: a walkthrough for a work log, drawn from the manual sections
 * filed for its plane.
 */
object ProcedureGuide {
    @Serializable
    private data class Ask(val work_log_id: String, val plane_id: String?, val language: String)

    private val json = Json { ignoreUnknownKeys = true }

    /** The answer; a failed call comes back as an answer whose `error` says why. */
    suspend fun ask(workLogId: String, planeId: String?): HFProcedureAnswer = try {
        val client = SupabaseClientProvider.client
        val res = manualAiHttp.post("${client.supabaseHttpUrl}/functions/v1/procedure-guide") {
            header("apikey", client.supabaseKey)
            bearerAuth(client.auth.currentAccessTokenOrNull() ?: client.supabaseKey)
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(Ask.serializer(), Ask(workLogId, planeId, appLanguageTag())))
        }
        val body = res.bodyAsText()
        if (res.status.isSuccess()) json.decodeFromString(HFProcedureAnswer.serializer(), body)
        else HFProcedureAnswer(error = manualAiError(res.status.value, body, t("Your session has expired. Sign in again.")))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        HFProcedureAnswer(error = manualAiThrown(e, t("The manual assistant couldn't answer. Try again in a minute.")))
    }
}

/** The app's current language tag, taken from [HFLocale]. */
fun appLanguageTag(): String = HFLocale.tag

/**
 * A readable message from a failed manual-assistant call. A 401 means the session
 * expired, and a timeout gets its own message.
 */
fun manualAiError(status: Int, body: String, sessionExpired: String): String {
    // A 401 returns the caller's text without reading the body.
    if (status == 401) return sessionExpired
    // A body that is not JSON, or not an object, leaves `obj` null, so the choice falls through to
    // the status-based messages.
    val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    // Only non-blank string values count. Numbers, nulls and empty strings read as missing.
    fun str(k: String): String? =
        (obj?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    val code = str("error")
    return when {
        code == "ai_timeout" ->
            str("message") ?: t("The manual assistant took too long to answer. Try again.")
        // Any server message wins over the error code and the status.
        str("message") != null -> str("message")!!
        // A code with a space in it is a sentence; anything else gets a generic message.
        code != null && ' ' in code -> code
        // Reached only when the body gave neither a message nor a sentence-like code.
        status == 429 ->
            t("You've used this shop's AI allowance for now. Try again later.")
        else ->
            t("The manual assistant couldn't answer (error %s). Try again in a minute.", status)
    }
}

/** Same idea for a failure thrown below HTTP — a timeout gets its own message. */
fun manualAiThrown(t: Throwable, fallback: String): String = when (t) {
    is HttpRequestTimeoutException,
    is SocketTimeoutException ->
        com.tellato.desktop.i18n.t(
            "The manual assistant took too long to answer. Try again.",
        )
    else -> hfSafeMessage(t) ?: fallback
}
