/*
 * Exposes a bound service whose account authenticator refuses account management. Editing
 * properties, adding, confirming, updating credentials and fetching auth tokens all answer with an
 * unsupported-operation error bundle. Feature queries always report false. The authenticator is
 * created lazily on the first bind and reused for later binds.
 */
package de.teltedex.caldavmail

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

class MorgaContactsAuthenticatorService : Service() {
    private val authenticator by lazy { BookAuthenticator(this) }

    /**
     * Returns the authenticator's binder to the account framework, which calls the methods below
     * through it.
     */
    override fun onBind(intent: Intent) = authenticator.iBinder

    /** User-created Morga accounts remain unsupported. */
    private class BookAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
        /**
         * Every refused operation returns this bundle, which holds only the error code and no
         * result or intent.
         */
        private fun unsupported() = Bundle().apply {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
        }

        override fun editProperties(response: AccountAuthenticatorResponse, accountType: String) =
            unsupported()

        override fun addAccount(
            response: AccountAuthenticatorResponse,
            accountType: String,
            authTokenType: String?,
            requiredFeatures: Array<out String>?,
            options: Bundle?,
        ) = unsupported()

        override fun confirmCredentials(
            response: AccountAuthenticatorResponse,
            account: Account,
            options: Bundle?,
        ) = unsupported()

        override fun getAuthToken(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String,
            options: Bundle?,
        ) = unsupported()

        override fun getAuthTokenLabel(authTokenType: String) = ""

        override fun updateCredentials(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String?,
            options: Bundle?,
        ) = unsupported()

        /**
         * No feature is ever reported, whatever is requested.
         */
        override fun hasFeatures(
            response: AccountAuthenticatorResponse,
            account: Account,
            features: Array<out String>,
        ) = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }
}
