package credential

import android.os.Bundle

/** One way of signing in that a request offers the credential service. */
abstract class SignInOption(
    val requestData: Bundle,
    val candidateQueryData: Bundle,
    val isSystemProviderRequired: Boolean,
    val allowedProviders: Set<String>,
    val typePriorityHint: Int
)
