/*
 * Probes SOCKS5 proxies by running the greeting and, if asked, the username/password handshake
 * over a plain socket, mapping the outcome to a HealthResult. check tries at most twice on the IO
 * dispatcher; checkAll runs check across nodes, four at a time, keyed by node id.
 */
package com.valvitix.valvitix.network

import com.valvitix.valvitix.data.ConnectionNode
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object Socks5HealthChecker {
    /**
     * timeoutMs bounds the connect and each read. connected holds the connect latency from the
     * latest attempt that connected.
     */
    suspend fun check(node: ConnectionNode, timeoutMs: Int = 5000): HealthResult = withContext(Dispatchers.IO) {
        var connected: Long? = null
        var lastError: Exception? = null
        // Only a definite handshake answer returns early; read timeouts, early close and other I/O
        // errors fall through to the second attempt.
        repeat(2) {
            try {
                val started = System.nanoTime()
                Socket().use { socket ->
                    socket.soTimeout = timeoutMs
                    socket.connect(InetSocketAddress(node.host, node.port), timeoutMs)
                    connected = elapsedMs(started)
                    val output = socket.getOutputStream()
                    val input = socket.getInputStream()
                    // Greeting: version 5, offering "no auth" and "username/password"
                    output.write(byteArrayOf(0x05, 0x02, 0x00, 0x02)); output.flush()
                    val selected = readExact(input, 2)
                    if (selected[0].toInt() != 0x05) throw IOException("不是 SOCKS5 服务")
                    // Masking makes the byte unsigned, so the refusal code 0xFF reads as 255, not
                    // -1, and falls to AuthenticationFailed.
                    when (selected[1].toInt() and 0xff) {
                        0x00 -> return@withContext HealthResult.Available(elapsedMs(started))
                        0x02 -> {
                            // Username/password sub-negotiation (version 1)
                            val username = node.username.toByteArray(Charsets.UTF_8)
                            val password = node.password.toByteArray(Charsets.UTF_8)
                            output.write(byteArrayOf(0x01, username.size.toByte()))
                            output.write(username)
                            output.write(byteArrayOf(password.size.toByte()))
                            output.write(password)
                            output.flush()
                            val authenticated = readExact(input, 2)
                            return@withContext if (authenticated[0].toInt() == 0x01 && authenticated[1].toInt() == 0x00) {
                                HealthResult.Available(elapsedMs(started))
                            } else {
                                HealthResult.AuthenticationFailed
                            }
                        }
                        else -> return@withContext HealthResult.AuthenticationFailed
                    }
                }
            } catch (error: SocketTimeoutException) {
                lastError = error
                // A timeout before any attempt has connected ends the probe without retrying.
                if (connected == null) return@withContext HealthResult.Timeout
            } catch (error: Exception) {
                lastError = error
            }
        }
        // Both attempts failed: Reachable with the connect latency if either connected, otherwise
        // the last error message cut to 80 characters, or a fallback.
        connected?.let(HealthResult::Reachable) ?: HealthResult.Unreachable(lastError?.message?.take(80) ?: "连接失败")
    }

    suspend fun checkAll(nodes: List<ConnectionNode>): Map<Long, HealthResult> = coroutineScope {
        val gate = Semaphore(4)
        // Repeated ids keep the last node's result, as awaitAll preserves list order.
        nodes.map { node ->
            async { node.id to gate.withPermit { check(node) } }
        }.awaitAll().toMap()
    }

    private fun readExact(input: InputStream, size: Int): ByteArray {
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(buffer, offset, size - offset)
            // The EOFException is caught in check, which then retries.
            if (read < 0) throw EOFException("连接提前关闭")
            offset += read
        }
        return buffer
    }

    /**
     * Truncates to whole milliseconds and floors at 1: 400,000 ns gives 0, reported as 1.
     */
    private fun elapsedMs(started: Long): Long = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
}
