/*
 * Keeps the sign-in state as a StateFlow that the window watches. Each path (restore, signIn,
 * signOut) ends by publishing either a signed-in state through enterShop or a copy of the
 * signedOut template, which may carry an error. enterShop is the only way in: it needs a profile
 * row with an org, then starts SharedStore for that org. Email and password changes return an
 * UpdateResult and leave the state as it is.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.cloud.SupabaseClientProvider
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.user.UserUpdateBuilder
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Who is signed in, for which shop and in which role. The org and role come from the user's
 * hf_user_profiles row; the org name from organizations.
 */
object AuthManager {
    sealed class UpdateResult {
        object Success : UpdateResult()
        data class Error(val message: String) : UpdateResult()
    }

    private val _state = MutableStateFlow(AuthState.initial())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is a getter, so each use reads SupabaseClientProvider.client again.
     */
    private val auth get() = SupabaseClientProvider.client.auth

    /**
     * Every signed-out state is built from this template, with only the error changed.
     */
    private val signedOut = AuthState(
        isSignedIn = false, loading = false, error = null, orgId = null, orgName = "Hangar Flow", role = "tech",
    )

    /** At start: resumes the session saved by the last launch, else shows the sign-in screen. */
    suspend fun restore() {
        try {
            auth.awaitInitialization()
            // If enterShop throws, the catch below still leaves the app signed out and shows the
            // message.
            if (auth.currentUserOrNull() != null) enterShop() else _state.value = signedOut
        } catch (e: Throwable) {
            _state.value = signedOut.copy(error = hfSafeMessage(e))
        }
    }

    suspend fun signIn(email: String, password: String) {
        // Only loading and error change here. Any failure below replaces the whole state with
        // signedOut, so loading never stays true.
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            auth.signInWith(Email) {
                this.email = email.trim()
                this.password = password
            }
            enterShop()
        } catch (e: Throwable) {
            // hfSafeMessage may give null, and then the fixed sign-in message is shown.
            _state.value = signedOut.copy(error = hfSafeMessage(e) ?: "Couldn't sign in.")
        }
    }

    suspend fun signOut() {
        // A failed remote sign-out is ignored, so the local data and state are still cleared.
        runCatching { auth.signOut() }
        SharedStore.stop()
        _state.value = signedOut
    }

    suspend fun updateEmail(email: String): UpdateResult = update { this.email = email.trim() }

    suspend fun updatePassword(password: String): UpdateResult = update { this.password = password }

    private suspend fun update(change: UserUpdateBuilder.() -> Unit): UpdateResult =
        try {
            auth.updateUser(config = change)
            UpdateResult.Success
        } catch (e: Throwable) {
            UpdateResult.Error(hfSafeMessage(e) ?: "That change wasn't saved.")
        }

    /** Loads the signed-in user's profile and shop, opens its data, and uploads crash reports left by earlier runs. */
    private suspend fun enterShop() {
        // With no current user this throws. The catch in restore or signIn turns that into a
        // signed-out error.
        val uid = auth.currentUserOrNull()?.id ?: error("No signed-in user.")
        val profile = SupabaseClientProvider.client.postgrest.from("hf_user_profiles")
            .select { filter { eq("auth_user_id", uid) } }
            .decodeList<HFUserProfile>().firstOrNull()
        val orgId = profile?.orgId
        // A user with no profile row, or a profile with no org, is signed out again on the server.
        if (profile == null || orgId == null) {
            runCatching { auth.signOut() }
            _state.value = signedOut.copy(error = "This account isn't a member of a shop.")
            return
        }
        val orgName = SharedStore.cloud.fetchOrgNames(orgId).first
        // The signed-in state is published before bootstrap, so the shell appears while the shop's
        // data loads.
        _state.value = AuthState(
            isSignedIn = true, loading = false, error = null, orgId = orgId, orgName = orgName, role = profile.role,
        )
        SharedStore.bootstrap(orgId)
        // Crash files are uploaded in the background on the SupervisorJob scope, so a failed
        // upload doesn't undo the sign-in.
        scope.launch { uploadPendingCrashes(CrashReporter.pendingFiles(), orgId, profile.displayName) }
    }
}
