package com.tellato.desktop.data.cloud

import com.tellato.data.ApprovalSendBody
import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

// Request setup for the squawk approval function call: POST with the given headers,
// region headers and the ApprovalSendBody encoded by the functions serializer.
class SquawkApprovalRequestBuilder(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val secondRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {

    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        request.headers.appendAll(headers)
        request.header("x-region", secondRegion.value)
        @Suppress("DEPRECATION")
        val encodedBody = functions.serializer.encode(typeOf<ApprovalSendBody>(), body)
        when {
            encodedBody == null -> {
                // A null encoding is sent as NullBody; if typeOf fails, the type info keeps only
                // the class.
                request.body = NullBody
                request.bodyType = TypeInfo(
                    String::class,
                    runCatching { typeOf<String>() }.getOrNull()
                )
            }

            encodedBody is OutgoingContent -> {
                request.body = encodedBody
                // Already-built content goes out as is, so bodyType is cleared.
                request.bodyType = null
            }

            else -> {
                // Any other encoded value is typed as String for the client's body conversion.
                request.body = encodedBody
                request.bodyType = TypeInfo(
                    String::class,
                    runCatching { typeOf<String>() }.getOrNull()
                )
            }
        }
        // header() appends rather than replaces, so the request carries two x-region values:
        // secondRegion first, then region.
        request.header("x-region", region.value)
    }
}
