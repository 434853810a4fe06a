/*
 * Starts su with the query's fixed command, closes its stdin and waits up to the timeout. It
 * returns the exit code with stdout, or a timed-out Output.
 */
package com.zaltania.remoteassist.platform.root

import java.util.concurrent.TimeUnit

/**
 * Runs a root inventory query through `su -c`, giving up after the timeout.
 */
open class RootInventoryReader(private val timeoutMillis: Long = 5_000) {
    data class Output(val exitCode: Int, val stdout: String, val timedOut: Boolean)

    open fun read(query: RootInventoryQuery): Output {
        val process = ProcessBuilder("su", "-c", query.command).start()
        process.outputStream.close()
        /**
         * On timeout the process is killed, and exitCode -1 with empty stdout is returned.
         */
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            return Output(exitCode = -1, stdout = "", timedOut = true)
        }
        return Output(process.exitValue(), process.inputStream.bufferedReader().use { it.readText() }, timedOut = false)
    }
}
