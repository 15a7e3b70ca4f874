package request

import credential.SignInOption

/** What a sign-in asks the credential service for. */
class SignInRequest(val options: List<SignInOption>)
