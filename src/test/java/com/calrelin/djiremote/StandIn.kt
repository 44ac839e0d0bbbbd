package com.calrelin.djiremote

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A stand-in of stubs/ run as its own process, its printed lines queued. */
class StandIn(vararg args: String) {
    val lines = LinkedBlockingQueue<String>()
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", *args)
        .redirectErrorStream(true).start()

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.start()
    }

    /** Waits for a line that starts with prefix, and returns it. */
    fun await(prefix: String, seconds: Long = 60): String {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            val l = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (l.startsWith(prefix)) return l
        }
        throw AssertionError("no line starting with \"$prefix\"")
    }

    fun stop() {
        process.destroyForcibly().waitFor()
    }

    companion object {
        @JvmStatic
        fun freePort() = ServerSocket(0).use { it.localPort }

        /** Polls until check holds, or fails after seconds. */
        fun eventually(seconds: Long = 20, check: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!check()) {
                if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${seconds}s")
                Thread.sleep(50)
            }
        }
    }
}
