// Stand-in for an internal class of Alibaba EMAS push (obfuscated package "j"; the vendor SDK is
// not served here): the push service's task runner. The stand-in runs each task at once, on the
// caller's thread.
package j

object c_2 {
    @JvmStatic
    fun a(task: Runnable) = task.run()
}
