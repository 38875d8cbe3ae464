package app

import contentserver.ContentServer
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the app as a user would, with Robolectric as its host: the content-server replacement on a
 * free port, then the app's start screen (StartScreen), whose texts are printed.
 */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
        System.setProperty("robolectric.graphicsMode", "NATIVE")
    }
    val server = ContentServer.start()
    System.setProperty(StartScreen.SERVER_PROPERTY, server.url())
    println("content server at ${server.url()}")
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
