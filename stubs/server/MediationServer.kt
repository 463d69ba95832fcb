// Stand-in for the mediation server: serves a folder's JSON on 127.0.0.1, keeping the paths asked and bodies posted.
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * POSTs answer {}, other requests the folder's path.json or 404; every URI and POST body is kept.
 */
class MediationServer(folder: File) {
    val requests = CopyOnWriteArrayList<String>()
    val posted = CopyOnWriteArrayList<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") {
            requests += "${it.requestURI}"
            val body = if (it.requestMethod == "POST") "{}".also { _ -> posted += it.requestBody.reader().readText() }
            else File(folder, it.requestURI.path + ".json").takeIf(File::isFile)?.readText()
            it.sendResponseHeaders(if (body == null) 404 else 200, 0)
            it.responseBody.use { out -> out.write(body.orEmpty().toByteArray()) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
