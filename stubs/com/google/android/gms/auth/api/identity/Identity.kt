// Stand-in for Google Play services' sign-in (play-services-auth is not served by the registry):
// only the members the app calls. It grants nothing: an account is authorized only after a test's
// own call to grantForTest.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    private val granted = mutableMapOf<String, String>()

    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()

    /** Test hook: the stand-in's only way to grant an account an access token. */
    @JvmStatic
    fun grantForTest(accountName: String, accessToken: String) {
        synchronized(granted) { granted[accountName] = accessToken }
    }

    internal fun tokenFor(account: Account?): String? = synchronized(granted) { granted[account?.name] }
}

class AuthorizationClient internal constructor() {
    private var last: AuthorizationResult? = null

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val token = Identity.tokenFor(request.account)
        val result = AuthorizationResult(
            grantedScopes = if (token == null) emptyList() else request.scopes.map { it.scopeUri },
            accessToken = token,
        )
        last = result
        return Tasks.forResult(result)
    }

    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        last ?: AuthorizationResult(emptyList(), null)
}

class AuthorizationRequest private constructor(val account: Account?, val scopes: List<Scope>) {
    class Builder internal constructor() {
        private var account: Account? = null
        private var scopes: List<Scope> = emptyList()

        fun setAccount(account: Account): Builder = apply { this.account = account }

        fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }

        fun build(): AuthorizationRequest = AuthorizationRequest(account, scopes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class AuthorizationResult internal constructor(
    val grantedScopes: List<String>,
    val accessToken: String?,
) {
    val pendingIntent: PendingIntent? = null

    fun hasResolution(): Boolean = false
}
