// Part of the start harness (not the app): installs the key store stand-in (see
// android.security.keystore2.AndroidKeyStoreStandIn) before the first test runs, as Android does
// at process start. Surefire names it as a JUnit run listener.
package cn.fenroren.okichat.start

import android.security.keystore2.AndroidKeyStoreStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class AndroidKeyStoreInstaller : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreStandIn.install()
    }
}
