package credential.error

abstract class TypedCredentialException
/**
 * Constructs a TypedCredentialException with type and an error message.
 *
 * @param type the credential-related error type that was caused
 * @param errorMessage the detail message associated with the error
 */(type: String, errorMessage: CharSequence?) : Exception(errorMessage?.toString()) {
    // Open so a subclass can override it; holds the type exactly as given to the constructor.
    open val type: String = type

    companion object {
        @JvmField
        val ERROR_CODE_PROVIDER_CLASS_LOADER_FAILURE: Int = 0
    }
}
