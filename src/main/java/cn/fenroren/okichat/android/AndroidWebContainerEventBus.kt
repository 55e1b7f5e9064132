package cn.fenroren.okichat.android

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * 宿主发往容器网页的事件通道：每个桥按实例 key 登记自己的包与派发函数，[send] 只送达目标包的网页
 * （目标为空时送达全部），页面以 `oki:<name>` CustomEvent 收到 detail。
 */
internal object AndroidWebContainerEventBus {
    private val receivers = ConcurrentHashMap<String, Pair<String, (String) -> Unit>>()

    /** Registering a key again replaces its earlier receiver. */
    fun register(instanceKey: String, packageId: String, dispatch: (String) -> Unit) {
        receivers[instanceKey] = packageId to dispatch
    }

    fun unregister(instanceKey: String) {
        receivers.remove(instanceKey)
    }

    fun send(name: String, targetPackageId: String?, detail: JSONObject) {
        val script = "window.dispatchEvent(new CustomEvent(${JSONObject.quote("oki:$name")}, { detail: $detail, bubbles: true }));"
        receivers.values.forEach { (packageId, dispatch) ->
            // One failing page does not keep the event from the others.
            if (targetPackageId.isNullOrBlank() || packageId == targetPackageId) runCatching { dispatch(script) }
        }
    }
}
