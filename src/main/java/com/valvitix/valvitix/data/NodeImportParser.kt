/*
 * Parses pipe-separated import text line by line into validated ParsedNode values and per-line
 * ImportError entries, collecting both rather than stopping at the first bad line. parse splits
 * and trims each line, normalizes the host, then checks host, port, credentials and date in a
 * fixed order so a rejected line gets exactly one message. The host helpers share the ipv4Shape
 * regex, so normalization and validation agree on what counts as an address.
 */
package com.valvitix.valvitix.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object NodeImportParser {
    /**
     * The STRICT resolver with "uuuu" rejects impossible dates such as 2023-02-30 instead of
     * clamping them to the last valid day.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd")
        .withResolverStyle(ResolverStyle.STRICT)
    /**
     * This matches only the dotted four-part digit shape; the octet range and leading zeros are
     * checked in isValidIpv4.
     */
    private val ipv4Shape = Regex("""\d{1,3}(\.\d{1,3}){3}""")
    private val domainLabel = Regex("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?")

    fun parse(text: String): ImportParseResult {
        val nodes = mutableListOf<ParsedNode>()
        val errors = mutableListOf<ImportError>()

        // The index is zero-based, so index + 1 is the reported line number, and skipped blank
        // lines still count toward it.
        text.lineSequence().forEachIndexed { index, rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEachIndexed
            // Each line holds host, port, username, password and expiry date.
            val parts = line.split('|')
                .map { it.trim() }
            // Splitting has no limit, so a password containing '|' produces more than five parts
            // and the line is rejected.
            if (parts.size != 5) {
                errors += ImportError(index + 1, "应包含 5 个字段")
                return@forEachIndexed
            }

            val host = normalizeHost(parts[0])
            val port = parts[1].toIntOrNull()
            val username = parts[2]
            val password = parts[3]
            val expiry = parts[4]
            val validHost = isValidIpv4(host) || isValidDomain(host)
            val validDate = runCatching { LocalDate.parse(expiry, dateFormatter) }.isSuccess

            // The first failing check wins, so "bad_host|0||x|nodate" reports only the host error.
            val error = when {
                !validHost -> "主机地址无效"
                port == null || port !in 1..65535 -> "端口无效"
                username.isEmpty() -> "用户名不能为空"
                password.isEmpty() -> "密码不能为空"
                // The limit is in UTF-8 bytes, so 100 three-byte characters (300 bytes) fail even
                // though they are only 100 characters.
                username.toByteArray(Charsets.UTF_8).size > 255 || password.toByteArray(Charsets.UTF_8).size > 255 -> "用户名或密码过长"
                !validDate -> "日期格式无效"
                else -> null
            }
            if (error != null) {
                errors += ImportError(index + 1, error)
            } else {
                // The non-null assertion on port holds because the when block already turned a
                // null port into an error.
                nodes += ParsedNode(host, port!!, username, password, expiry)
            }
        }
        return ImportParseResult(nodes, errors)
    }

    /**
     * IPv4-shaped hosts are kept as typed, and anything else is lowercased, so "Example.COM"
     * becomes "example.com".
     */
    internal fun normalizeHost(host: String): String = if (host.matches(ipv4Shape)) host else host.lowercase()

    // Octets must not have leading zeros and must lie within 0..255.
    internal fun isValidIpv4(host: String): Boolean =
        host.matches(ipv4Shape) &&
            host.split('.').all { it.length == 1 || !it.startsWith('0') } &&
            host.split('.').all { it.toIntOrNull() in 0..255 }

    internal fun isValidDomain(host: String): Boolean {
        // Any non-ASCII character rejects the host outright.
        if (host.length !in 1..253 || host.any { it.code > 127 }) return false
        if (host.matches(ipv4Shape)) return false
        val labels = host.split('.')
        // A single label such as "localhost" is rejected.
        if (labels.size < 2) return false
        if (!labels.all { it.length in 1..63 && it.matches(domainLabel) }) return false
        val topLevel = labels.last()
        // The last label must contain a letter, so "example.123" fails while "example.a1" passes.
        return topLevel.any { it.isLetter() }
    }
}
