/*
 * Turns coach input into a result that is handed to a callback rather than returned.
 */
package cn.fenroren.okichat.android

interface AndroidLifeFactsCoachServing {
    fun resolve(
        input: AndroidLifeFactsCoachInput,
        deviceName: String,
        onComplete: (AndroidLifeFactsCoachResult) -> Unit
    )
}
