/*
 * Exposes defaultAddressBookRepository as a (String) -> AddressBookRepository, passing each token
 * straight through.
 */
package de.teltedex.caldavmail.domain

internal object DefaultAddressBookRepositoryFactory : (String) -> AddressBookRepository {
    override fun invoke(token: String): AddressBookRepository =
        defaultAddressBookRepository(token)
}
