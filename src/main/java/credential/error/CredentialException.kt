package credential.error

/**
 * The message is passed on as a String, and a null message stays null.
 */
abstract class CredentialException
/**
 * Constructs an CredentialException with type and an error message.
 *
 * @param type the credential-related error type that was caused
 * @param errorMessage the detail message associated with the error
 */(type: String, errorMessage: CharSequence?) : Exception(errorMessage?.toString()) {
    companion object {
        @JvmField
        val ERROR_CODE_UNKNOWN: Int = 0
    }
}
