package com.ixlano.www

import stubs.server.StubServer
import java.io.File
import java.net.URI

/** The server stand-in, on the port that the ixlano.server setting (pom.xml) names, started once for all tests. */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start(URI(System.getProperty("ixlano.server")).port, File("target/stub-data").apply { mkdirs() })
    }
}
