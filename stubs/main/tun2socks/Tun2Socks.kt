// Stand-in for the tun-to-SOCKS5 engine, which a real build links as native code (a packet-level
// TCP/IP stack that carries the tun interface's traffic to the SOCKS5 node). It carries nothing: it
// takes the interface's descriptor and the endpoint and holds them until stopped.
package tun2socks

object Tun2Socks {
    data class Session(val tunFd: Int, val host: String, val port: Int, val username: String, val password: String)

    @Volatile
    var session: Session? = null
        private set

    fun start(tunFd: Int, host: String, port: Int, username: String, password: String) {
        session = Session(tunFd, host, port, username, password)
    }

    fun stop() {
        session = null
    }
}
