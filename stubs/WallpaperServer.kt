/*
 * Stand-in for the online wallpaper API and the release folder that checkUpdate reads, serving on
 * this machine from a folder of images:
 *   GET /v1/wallpaper/category/<id>/wallpaper?skip=N  the Wallpaper JSON for the folder's images
 *                                                     from the Nth on, PAGE at most
 *   GET /images/<name>                                an image of the folder
 *   GET /output.json                                  the build's output metadata with the version
 *                                                     code it was given
 * Run: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.WallpaperServerKt
 *      -Dexec.args="stubs/images 2 8080"
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

class WallpaperServer(private val folder: File, private val versionCode: Long, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val images = folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        when {
            path == "/output.json" -> send(exchange, "application/json",
                Gson().toJson(listOf(mapOf("apkInfo" to mapOf("versionCode" to versionCode)))).toByteArray())
            path.matches(Regex("/v1/wallpaper/category/[^/]+/wallpaper")) -> {
                val skip = Regex("skip=(\\d+)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 0
                val items = images.drop(skip).take(PAGE).map { image ->
                    val address = url + "images/" + image.name
                    mapOf("img" to address, "preview" to address, "thumb" to address, "wp" to address)
                }
                send(exchange, "application/json",
                    Gson().toJson(mapOf("code" to 0, "msg" to "success", "res" to mapOf("wallpaper" to items))).toByteArray())
            }
            path.startsWith("/images/") && images.any { it.name == path.removePrefix("/images/") } ->
                send(exchange, "image/png", File(folder, path.removePrefix("/images/")).readBytes())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    fun stop() = server.stop(0)

    companion object {
        const val PAGE = 30
    }
}

fun main(args: Array<String>) {
    val server = WallpaperServer(File(args[0]), args[1].toLong(), args.getOrElse(2) { "8080" }.toInt())
    println("Serving ${args[0]} at ${server.url}")
}
