package credential.domerror

/** A DOM exception type, such as "NotAllowedError"; [suffix] ends the credential error type. */
class DomType(val suffix: String)
