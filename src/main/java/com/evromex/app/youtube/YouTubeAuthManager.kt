/*
 * Obtains and caches OAuth access tokens for YouTube API calls, keeping them in Prefs. Sign-in
 * runs through the Google Sign-In intent, and handleSignInResult then stores the ID token and
 * invalidates any cached access token. validAccessToken tries three sources in order: an unexpired
 * cached token, a token from GoogleAuthUtil for the last signed-in account, and an AppAuth
 * refresh-token request through refreshToken. validAccessTokenSync runs the same chain for
 * blocking callers. The client ID comes from a user override or a string resource, and the
 * redirect URI is derived from it.
 */
package com.evromex.app.youtube

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.evromex.app.R
import com.evromex.app.data.Prefs
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

/**
 * Manages Google sign-in and OAuth 2.0 tokens through Google Sign-In and AppAuth.
 *
 * Tokens are persisted in [Prefs].
 */
class YouTubeAuthManager(private val context: Context) {

    companion object {
        private const val TAG = "YouTubeAuthManager"
        /**
         * Only the AppAuth refresh request uses this set; the GoogleAuthUtil paths pass their own
         * scope string without openid, email or profile.
         */
        val SCOPES = arrayOf(
            "openid",
            "email",
            "profile",
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl",
            "https://www.googleapis.com/auth/youtube.readonly"
        )
    }

    /**
     * A trimmed, non-blank override wins, and whitespace-only falls back to the trimmed resource;
     * the result can be empty, which isConfigured reports as false.
     */
    fun getClientId(): String {
        val customId = Prefs.get(context).customClientId?.trim()
        return if (!customId.isNullOrEmpty()) {
            customId
        } else {
            context.getString(R.string.oauth_client_id).trim()
        }
    }

    fun getGoogleSignInClient(): GoogleSignInClient {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestScopes(
                Scope("https://www.googleapis.com/auth/youtube"),
                Scope("https://www.googleapis.com/auth/youtube.force-ssl"),
                Scope("https://www.googleapis.com/auth/youtube.readonly")
            )
        // Without a client ID no ID token is requested, so account.idToken can be null in
        // handleSignInResult.
        if (getClientId().isNotEmpty()) {
            gso.requestIdToken(getClientId())
        }
        return GoogleSignIn.getClient(context, gso.build())
    }

    fun getSignInIntent(): Intent {
        // Sign out of any cached native account before starting a new sign-in.
        try {
            // signOut returns a Task that is not awaited; the catch only covers exceptions thrown
            // while starting it.
            getGoogleSignInClient().signOut()
        } catch (e: Throwable) {
            // ignore
        }
        return getGoogleSignInClient().signInIntent
    }

    fun handleSignInResult(account: GoogleSignInAccount?) {
        if (account != null) {
            val prefs = Prefs.get(context)
            prefs.idToken = account.idToken
            // Drop the cached access token so validAccessToken fetches a fresh one
            prefs.accessToken = null
            prefs.tokenExpiresAt = 0L
            Log.i(TAG, "Native Google sign in account acquired for: ${account.email}")
        }
    }

    fun clearCachedToken() {
        val prefs = Prefs.get(context)
        val token = prefs.accessToken
        prefs.accessToken = null
        prefs.tokenExpiresAt = 0L
        if (!token.isNullOrEmpty()) {
            // Prefs are cleared first so callers immediately see no token, and the blocking
            // GoogleAuthUtil.clearToken runs on its own thread.
            Thread {
                try {
                    GoogleAuthUtil.clearToken(context, token)
                } catch (e: Throwable) {
                    // ignore
                }
            }.start()
        }
    }

    fun getRedirectUri(): Uri {
        val id = getClientId()
        // For example, "123-abc.apps.googleusercontent.com" yields
        // "com.googleusercontent.apps.123-abc:/oauth2redirect"; an ID without that suffix is used
        // whole.
        val prefix = if (id.contains(".apps.googleusercontent.com")) {
            id.substringBefore(".apps.googleusercontent.com")
        } else {
            id
        }
        return Uri.parse("com.googleusercontent.apps.$prefix:/oauth2redirect")
    }

    fun isConfigured(): Boolean = getClientId().isNotEmpty()

    fun buildAuthorizationServiceConfiguration() = AuthorizationServiceConfiguration(
        Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
        Uri.parse("https://oauth2.googleapis.com/token")
    )

    fun refreshToken(
        service: AuthorizationService,
        onResult: (TokenResponse?, AuthorizationException?) -> Unit
    ) {
        val prefs = Prefs.get(context)
        // With no stored refresh token, the callback runs at once with (null, null), and
        // validAccessToken then falls back to the cached access token.
        val refreshToken = prefs.refreshToken ?: run {
            onResult(null, null)
            return
        }

        val request = TokenRequest.Builder(
            buildAuthorizationServiceConfiguration(),
            getClientId()
        )
            .setRefreshToken(refreshToken)
            .setScopes(SCOPES.toSet())
            .build()

        // Without a new refresh token, the stored one is kept, but the ID token is overwritten
        // even when null. Expiry is accessTokenExpirationTime, or 0 if absent.
        service.performTokenRequest(request) { response, ex ->
            if (response?.refreshToken.isNullOrEmpty()) {
                // A null response, the error case, writes nothing and passes the exception to
                // onResult.
                response?.let {
                    prefs.accessToken = it.accessToken
                    prefs.idToken = it.idToken
                    prefs.tokenExpiresAt = it.accessTokenExpirationTime ?: 0L
                }
            } else {
                response?.let { persistTokens(it) }
            }
            onResult(response, ex)
        }
    }

    fun validAccessToken(onResult: (String?) -> Unit) {
        val prefs = Prefs.get(context)
        val currentToken = prefs.accessToken
        val expiresAt = prefs.tokenExpiresAt

        // If it's an official Google Access Token ("ya29.") and hasn't expired, return it!
        if (!currentToken.isNullOrEmpty() && currentToken.startsWith("ya29") && expiresAt > System.currentTimeMillis() + 60_000) {
            onResult(currentToken)
            return
        }

        // Check if we are signed in via native Google Sign-In
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // In this branch onResult is called from the worker thread, not the caller's thread.
        if (account?.account != null) {
            Thread {
                val newToken = try {
                    GoogleAuthUtil.getToken(
                        context,
                        account.account!!,
                        "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtube.readonly"
                    )
                } catch (e: Throwable) {
                    null
                }
                if (!newToken.isNullOrEmpty()) {
                    prefs.accessToken = newToken
                    // Assume tokens are valid for 3,500 seconds
                    prefs.tokenExpiresAt = System.currentTimeMillis() + 3_500_000L
                }
                // If getToken fails, the previously stored token is returned even though it failed
                // the expiry check.
                onResult(newToken ?: prefs.accessToken)
            }.start()
            return
        }

        // With no native account, no cached access token and no refresh token, there is nothing to
        // refresh.
        if (currentToken.isNullOrEmpty() && prefs.refreshToken.isNullOrEmpty()) {
            onResult(null)
            return
        }

        val authService = AuthorizationService(context)
        refreshToken(authService) { response, _ ->
            authService.dispose()
            // prefs.accessToken has just been updated by refreshToken when a response arrived,
            // otherwise it is the old cached value.
            onResult(response?.accessToken ?: prefs.accessToken)
        }
    }

    /**
     * Blocks the calling thread; the cache and native-account checks run inline and only then fall
     * back to the callback chain.
     */
    fun validAccessTokenSync(): String? {
        val prefs = Prefs.get(context)
        val currentToken = prefs.accessToken
        val expiresAt = prefs.tokenExpiresAt

        // If it's an official Google Access Token ("ya29.") and hasn't expired, return it instantly.
        if (!currentToken.isNullOrEmpty() && currentToken.startsWith("ya29") && expiresAt > System.currentTimeMillis() + 60_000) {
            return currentToken
        }

        // Query native account if logged in natively
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account?.account != null) {
            val newToken = try {
                GoogleAuthUtil.getToken(
                    context,
                    account.account!!,
                    "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtube.readonly"
                )
            } catch (e: Throwable) {
                null
            }
            if (!newToken.isNullOrEmpty()) {
                prefs.accessToken = newToken
                prefs.tokenExpiresAt = System.currentTimeMillis() + 3_500_000L
                return newToken
            }
        }

        // When the native getToken above failed, validAccessToken tries it again on a new thread
        // before any refresh.
        var result: String? = null
        val latch = CountDownLatch(1)
        validAccessToken {
            result = it
            latch.countDown()
        }
        // The await result is ignored, so after 15 seconds without a callback this returns null.
        latch.await(15, TimeUnit.SECONDS)
        return result
    }

    /**
     * Only non-null fields overwrite stored values, but the expiry is always reset, to 0 when
     * absent, which makes the next cache check fail.
     */
    fun persistTokens(tokenResponse: TokenResponse) {
        val prefs = Prefs.get(context)
        tokenResponse.accessToken?.let { prefs.accessToken = it }
        tokenResponse.refreshToken?.let { prefs.refreshToken = it }
        tokenResponse.idToken?.let { prefs.idToken = it }
        prefs.tokenExpiresAt = tokenResponse.accessTokenExpirationTime ?: 0L
    }

    fun signOut() {
        try {
            getGoogleSignInClient().signOut()
        } catch (e: Throwable) {
            // Ignore
        }
        // Local auth state is cleared right after the sign-out request is started, not after it
        // completes.
        Prefs.get(context).clearAuth()
        Log.i(TAG, "Signed out")
    }
}
