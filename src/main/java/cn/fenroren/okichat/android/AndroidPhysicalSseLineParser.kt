/*
 * Turns server-sent event lines into AndroidPhysicalSseEvent values, one per block ended by a
 * blank line. feed gathers the event name and data lines in mutable fields and returns an event
 * only when an empty line runs flushEvent. reset drops a partial block.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class AndroidPhysicalSseLineParser {
    private var currentEvent = ""
    private val dataLines = mutableListOf<String>()

    fun feed(rawLine: String): AndroidPhysicalSseEvent? {
        // Strips a trailing carriage return so CRLF lines match the same prefixes.
        val line = rawLine.removeSuffix("\r")
        if (line.isEmpty()) {
            return flushEvent()
        }
        if (line.startsWith(":")) {
            return null
        }
        if (line.startsWith("event:")) {
            currentEvent = line.removePrefix("event:").trim()
            return null
        }
        if (line.startsWith("data:")) {
            dataLines += line.removePrefix("data:").trim()
        }
        return null
    }

    fun reset() {
        currentEvent = ""
        dataLines.clear()
    }

    private fun flushEvent(): AndroidPhysicalSseEvent? {
        // A block with no data lines yields nothing but still clears the pending event name.
        if (dataLines.isEmpty()) {
            currentEvent = ""
            return null
        }
        val eventName = currentEvent.ifEmpty { "message" }
        val data = dataLines.joinToString(separator = "\n")
        currentEvent = ""
        dataLines.clear()

        // Data that is not a JSON object still yields an event, with kind set to the event name.
        val json = runCatching { JSONObject(data) }.getOrNull()
            ?: return AndroidPhysicalSseEvent(
                event = eventName,
                kind = eventName,
                profileId = null,
                eventId = null,
            )

        // optString gives an empty string for missing keys, so blanks fall back to the event name
        // or null.
        val kind = json.optString("kind").trim().ifEmpty { eventName }
        val profileId = json.optString("profileId").trim().ifEmpty { null }
        val eventId = json.optString("eventId").trim().ifEmpty { null }

        return AndroidPhysicalSseEvent(
            event = eventName,
            kind = kind,
            profileId = profileId,
            eventId = eventId,
            conversationId = json.optString("conversationId").trim().ifEmpty { null },
            latestSequence = if (json.has("latestSequence") && !json.isNull("latestSequence")) json.optInt("latestSequence") else null,
            originDeviceBindingId = json.optString("originDeviceBindingId").trim().ifEmpty { null },
        )
    }
}
