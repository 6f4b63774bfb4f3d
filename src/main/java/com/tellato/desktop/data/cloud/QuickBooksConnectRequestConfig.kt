package com.tellato.desktop.data.cloud

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

class QuickBooksConnectRequestConfig(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val initialRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any,
) : HttpRequestBuilder.() -> Unit {
    @OptIn(InternalAPI::class)
    override operator fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        request.headers.appendAll(headers)
        request.header("x-region", initialRegion.value)
        // Encoded as QBOAction whatever body's static type is, so body must be a QBOAction.
        val encoded: Any? = functions.serializer.encode(
            kotlin.reflect.typeOf<com.tellato.desktop.data.cloud.HFCloudSyncService.QBOAction>(),
            body
        )
        when (val serialized = encoded) {
            // A null encoding still sends the request, with an empty NullBody typed as String.
            null -> {
                request.body = NullBody
                request.bodyType = TypeInfo(String::class, runCatching { kotlin.reflect.typeOf<String>() }.getOrNull())
            }
            is OutgoingContent -> {
                request.body = serialized
                // Already-built content is sent as it is, so no type info is attached for further
                // conversion.
                request.bodyType = null
            }
            else -> {
                request.body = serialized
                request.bodyType = TypeInfo(String::class, runCatching { kotlin.reflect.typeOf<String>() }.getOrNull())
            }
        }
        request.header("x-region", region.value)
    }
}
