/*
 * Names the network interface kinds that path tracking compares.
 */
package cn.fenroren.okichat.android

enum class VoiceNetworkTransportKind {
    WIFI,
    CELLULAR,
    ETHERNET,
}
