package com.tellato.desktop.data.cloud

import io.ktor.client.request.header

// Builds the POST request for a QuickBooks edge function call: headers, region and the encoded action body.
public class QuickBooksPushInvoiceRequest(
  private val region: io.github.jan.supabase.functions.FunctionRegion,
  private val headers: io.ktor.http.Headers,
  private val requestRegion: io.github.jan.supabase.functions.FunctionRegion,
  private val functions: io.github.jan.supabase.functions.Functions,
  private val body: Any,
) : Function1<io.ktor.client.request.HttpRequestBuilder, kotlin.Unit> {
  @OptIn(io.ktor.util.InternalAPI::class)
  override fun invoke(request: io.ktor.client.request.HttpRequestBuilder) {
    request.method = io.ktor.http.HttpMethod.Post
    request.headers.appendAll(headers)
    request.header("x-region", requestRegion.value)
    // The body is always encoded as QBOAction, whatever its runtime type.
    val bodyArgumentType = kotlin.reflect.typeOf<com.tellato.desktop.data.cloud.HFCloudSyncService.QBOAction>()
    val bodyContent: Any? = functions.serializer.encode(bodyArgumentType, body)
    when {
    bodyContent == null -> {
      request.body = io.ktor.http.content.NullBody
      request.bodyType = io.ktor.util.reflect.typeInfo<kotlin.String>()
    }
    // OutgoingContent is already in wire form, and a null bodyType keeps Ktor from serializing it
    // again.
    bodyContent is io.ktor.http.content.OutgoingContent -> {
      request.body = bodyContent
      request.bodyType = null
    }
    else -> {
      request.body = bodyContent
      request.bodyType = io.ktor.util.reflect.typeInfo<kotlin.String>()
    }
    }
    // header appends rather than replaces, so x-region ends up with two values: requestRegion's
    // first, then region's.
    request.header("x-region", region.value)
  }
}
