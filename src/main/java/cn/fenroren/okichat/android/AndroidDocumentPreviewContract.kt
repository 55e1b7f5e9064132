/*
 * Produces preview text from a local file chosen by MIME type. DOCX files have their paragraph
 * text pulled from the main document XML. JSON is pretty-printed when it parses as an object or
 * array. Any other type is read as UTF-8 text. Every exception, including size and parse errors,
 * turns into a null result.
 */
package cn.fenroren.okichat.android

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.SAXException

internal object AndroidDocumentPreviewContract {
    fun readText(file: File, mimeType: String?): String? {
        // Exceptions from readDocx, including the require failure, are caught here and become
        // null.
        return runCatching {
            if (mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") {
                readDocx(file)
            } else if (mimeType == "application/json") {
                val raw = file.readText(Charsets.UTF_8)
                // Pretty-print JSON objects or arrays; fall back to the raw text.
                runCatching { JSONObject(raw).toString(2) }
                    .recoverCatching { JSONArray(raw).toString(2) }
                    .getOrDefault(raw)
            } else {
                file.readText(Charsets.UTF_8)
            }
        }.getOrNull()
    }

    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    private fun readDocx(file: File): String {
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: return "文档没有可读取的正文。"
            // ZipEntry reports -1 when the size is unknown, so such entries fail this range check
            // just like entries over 32 MiB (33,554,432 bytes).
            require(entry.size in 0..MAX_EXPANDED_DOCX_XML_BYTES) { "DOCX_XML_TOO_LARGE" }
            val paragraphs =
                zip.getInputStream(entry).use { input ->
                    val factory = DocumentBuilderFactory.newInstance()
                    factory.isNamespaceAware = true
                    // DOCTYPE declarations are rejected outright, and external general and
                    // parameter entities are not loaded, before the parser is built.
                    factory.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl",
                        true
                    )
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    factory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities",
                        false
                    )
                    val builder = factory.newDocumentBuilder()
                    val document = builder.parse(input)
                    // The "*" namespace wildcard matches paragraph elements and text elements in
                    // any namespace, without depending on a specific prefix URI.
                    val paragraphNodes = document.getElementsByTagNameNS("*", "p")
                    buildList {
                        repeat(paragraphNodes.length) { paragraphIndex ->
                            val paragraph = paragraphNodes.item(paragraphIndex) as? Element ?: return@repeat
                            val texts = paragraph.getElementsByTagNameNS("*", "t") ?: return@repeat
                            val line =
                                buildString {
                                    // Text nodes are concatenated with no separator and the result
                                    // is trimmed. For example, runs "Hel" and "lo " give "Hello".
                                    // Empty paragraphs are skipped, and the rest are joined by
                                    // newlines.
                                    repeat(texts.length) { textIndex ->
                                        append(texts.item(textIndex).textContent)
                                    }
                                }.trim()
                            if (line.isNotEmpty()) add(line)
                        }
                    }.joinToString("\n")
                }
            // If every paragraph was empty, the same placeholder as for a missing document part is
            // returned.
            return paragraphs.ifBlank { "文档没有可读取的正文。" }
        }
    }

    private const val MAX_EXPANDED_DOCX_XML_BYTES = 32L * 1024 * 1024
}
