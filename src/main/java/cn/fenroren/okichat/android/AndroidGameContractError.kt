/*
 * An exception that carries a code string and uses it as the message when none is given.
 */
package cn.fenroren.okichat.android

class AndroidGameContractError(
    val code: String,
    override val message: String = code,
) : Exception(message)
