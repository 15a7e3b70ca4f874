/*
 * Builds a TypedCredentialException whose type is a fixed get-public-key DOM exception prefix, a
 * slash and the DomType's suffix. The public constructor computes that string, and the private one
 * checks that it is non-empty and stores it in the overriding type property.
 */
package credential.dom

import credential.domerror.DomType
import credential.error.TypedCredentialException

class GetPublicKeyDomException private constructor(
    type: String,
    message: CharSequence?
) : TypedCredentialException(type, message) {
    override val type: String
    constructor(
        domType: DomType,
        message: CharSequence?
    ) : this(getFullType(domType), message)

    init {
        require(type.isNotEmpty()) { "type must not be empty" }
        this.type = type
    }

    companion object {
        @JvmField
        val MODE: Int = 0

        const val DEFAULT_MODE: Int = 0

        private fun getFullType(suffix: DomType): String {
            return "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + suffix.suffix
        }
    }
}
