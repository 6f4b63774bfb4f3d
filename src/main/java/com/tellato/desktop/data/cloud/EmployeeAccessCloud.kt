package com.tellato.desktop.data.cloud

import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Employee workforce access: sets an employee active/inactive through the
 * `manage-employee` edge function.
 *
 * A server refusal can come back in the response body as `{error}`, so the body text is
 * matched with a regex instead of being parsed as JSON, and the error is rethrown.
 */
object EmployeeAccessCloud {

    /** Matches the `"error"` string in the response body; handles an escaped quote. */
    private val ERROR = Regex("\"error\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")

    /**
     * A blank error string counts as no refusal. Escapes stay as written, so \" is returned with
     * its backslash.
     */
    fun serverError(body: String): String? =
        ERROR.find(body)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    /** The `manage-employee` (set-active) request body; the action is sent although it is the default. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    private data class SetActiveRequest(
        @EncodeDefault val action: String = "set-active",
        val orgId: String,
        val email: String,
        val isActive: Boolean,
    )

    /** Activate/deactivate [email] for [orgId]. Throws the server's message on a refusal
     *  found in the body or in a failure's message; any other failure is rethrown as is. */
    suspend fun setActive(orgId: String, email: String, isActive: Boolean) {
        val functions = SupabaseClientProvider.client.functions
        // A failed call still goes through the error check, using its message as the text.
        val result = runCatching {
            functions.invoke(
                function = "manage-employee",
                body = SetActiveRequest(
                    orgId = orgId,
                    email = email.trim().lowercase(),
                    isActive = isActive,
                ),
            ).bodyAsText()
        }
        /**
         * A failure with no message yields empty text, which never matches, so the original
         * failure is rethrown unchanged.
         */
        val raw = result.getOrElse { it.message.orEmpty() }
        /**
         * The refusal check runs before the failure is rethrown, so a server message found in a
         * failure's text replaces the original exception.
         */
        serverError(raw)?.let { throw IllegalStateException(it) }
        result.exceptionOrNull()?.let { throw it }
    }
}
