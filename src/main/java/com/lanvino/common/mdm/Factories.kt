/*
 * Gives the app one shared factory for File objects and one for HTTP connections, each reached
 * through a static getter.
 */
package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Where the app gets files and HTTP connections. */
object Factories {

    class IOFactory {
        fun newFile(path: String): File = File(path)
    }

    class HttpClientFactory {
        /**
         * openConnection does not connect yet. The cast throws ClassCastException for a URL whose
         * scheme does not produce an HttpURLConnection, such as file:.
         */
        fun newHttpConnection(url: URL): CpcHttpConnection = CpcHttpConnection(url.openConnection() as HttpURLConnection)
    }

    private val ioFactory = IOFactory()
    private val httpClientFactory = HttpClientFactory()

    @JvmStatic
    fun getIOFactory(): IOFactory = ioFactory

    @JvmStatic
    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory
}
