/*
 * Private clock object that is invoked like a function and delegates to System.currentTimeMillis,
 * giving epoch milliseconds.
 */
package cn.fenroren.okichat.android

private object AndroidPublishedAccountStoreClock : () -> Long by System::currentTimeMillis
