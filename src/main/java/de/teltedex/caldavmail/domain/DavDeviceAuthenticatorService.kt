/*
 * Exposes an Android account authenticator through a bound service that refuses every account
 * request. onBind hands out the authenticator's binder only for the authenticator intent action.
 * The nested authenticator answers each operation with an unsupported-operation error bundle, an
 * empty label, or a false feature result.
 */
package de.teltedex.caldavmail.domain

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Account authenticator service whose authenticator declines every account operation.
 */
public abstract class DavDeviceAuthenticatorService : Service() {
    /**
     * Built lazily on first bind, then reused for each later bind of this service instance.
     */
    private val authenticator by lazy { DeviceAuthenticator(this) }

    /**
     * Any other intent action gets null, so clients binding for other purposes receive no binder.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == AccountManager.ACTION_AUTHENTICATOR_INTENT) authenticator.iBinder else null

    private class DeviceAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
        private fun unsupported() = Bundle().apply {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
        }
        override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle = unsupported()
        override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String?, requiredFeatures: Array<String>?, options: Bundle?): Bundle = unsupported()
        override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle = unsupported()
        override fun getAuthToken(response: AccountAuthenticatorResponse, account: Account, authTokenType: String, options: Bundle?): Bundle = unsupported()
        override fun getAuthTokenLabel(authTokenType: String): String = ""
        override fun updateCredentials(response: AccountAuthenticatorResponse, account: Account, authTokenType: String?, options: Bundle?): Bundle = unsupported()
        /**
         * Reports the account as lacking every requested feature instead of returning an error
         * code.
         */
        override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<String>): Bundle =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }
}
