/*
 * Steps of the onboarding flow, declared from welcome through dashboard.
 */
package cn.fenroren.okichat.android

internal enum class OnboardingFlowStep {
    WELCOME, NEARBY, WIFI, CONNECTING, CONFIRMATION, SYNCING, GREETING, SUCCESS, DASHBOARD
}
