/*
 * Models the three ways an authenticated request can end: a response, a transport failure with a
 * code, or no device identity.
 */
package cn.fenroren.okichat.android

sealed interface AuthenticatedHttpOutcome {
    data class Response(val value: AuthenticatedHttpResponse) : AuthenticatedHttpOutcome
    data class TransportFailure(val code: String) : AuthenticatedHttpOutcome
    data object MissingDeviceIdentity : AuthenticatedHttpOutcome
}
