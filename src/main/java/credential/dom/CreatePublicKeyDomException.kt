/*
 * Builds a CredentialException whose type string is a fixed create-public-key DOM exception
 * prefix, a slash and the suffix of the given DomType. The companion's getFullType computes that
 * string before the superclass constructor runs.
 */
package credential.dom

import credential.domerror.DomType
import credential.error.CredentialException

class CreatePublicKeyDomException(
    domType: DomType,
    message: CharSequence?
) : CredentialException(type = getFullType(domType), message) {
    init {
        require(getFullType(domType).isNotEmpty()) { "type must not be empty" }
    }

    companion object {
        @JvmField
        val MODE: Int = 0

        const val DEFAULT_MODE: Int = 0

        private fun getFullType(suffix: DomType): String {
            return "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" +
                    suffix.suffix
        }
    }
}
