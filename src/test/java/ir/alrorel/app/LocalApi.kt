package ir.alrorel.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** An HTTP server on 127.0.0.1 that records each request and answers with [status] and [body]. */
class LocalApi(var status: Int = 200, var body: String = "") : AutoCloseable {
  /** "METHOD path?query token requestBody" per request. */
  val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Device-Token")} " +
        exchange.requestBody.readBytes().toString(Charsets.UTF_8)
      val bytes = body.toByteArray()
      exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
      exchange.close()
    }
    start()
  }

  val url = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
