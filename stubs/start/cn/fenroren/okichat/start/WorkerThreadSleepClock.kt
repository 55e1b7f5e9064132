// Part of the start harness (not the app): Robolectric's paused clock makes SystemClock.sleep
// advance the one simulated clock, from whichever thread calls it. The app's main-looper watchdog
// (AndroidObservability) sleeps on its own thread all the time, which would drag the simulated
// time forward under the main looper and keep it from ever going idle. On a device another
// thread's sleep moves no clock, so off the main thread this shadow sleeps for real; on the main
// thread it keeps Robolectric's behaviour. src/test/resources/robolectric.properties names it for
// every test and the start run.
package cn.fenroren.okichat.start

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock

@Implements(value = SystemClock::class, isInAndroidSdk = false)
class WorkerThreadSleepClock : ShadowPausedSystemClock() {
    companion object {
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        fun sleep(millis: Long) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
            } else {
                Thread.sleep(millis)
            }
        }
    }
}
