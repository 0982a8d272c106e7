/*
 * Runs the app once under Robolectric and replays a step script against it, printing a trace
 * instead of asserting. run launches a Device, then reads each non-blank line not starting with #,
 * converts any JSON argument to plain maps and lists, and calls the matching Device action. After
 * every step printMessages prints only the messages sent to Dart since the last print, using the
 * printed counter.
 */
package com.telvizo.telvizo

import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays the Dart side from the file -Dcalls names, one step a
 * line: call CHANNEL METHOD JSON | stage CHANNEL METHOD JSON | display add NAME [FLAGS] |
 * display remove ID | pause | resume | finish | wait MS. Prints each reply and every message
 * native code sends to Dart, in order. Without a file it prints the channels registered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * How many entries of allSent are already printed; this works because the list only grows.
     */
    private var printed = 0

    @Test
    fun run() {
        val device = Device()
        device.launch()
        println("started ${device.activity.javaClass.name}; channels: ${device.messenger.channels()}")
        printMessages(device)
        // A blank or absent property ends the run after the startup trace.
        val file = System.getProperty("calls")?.takeIf { it.isNotBlank() } ?: return
        for (line in File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // limit = 4 keeps a JSON argument with spaces whole: call CH m {"a": 1} gives exactly
            // four words.
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call", "stage" -> {
                    val arguments = if (words.size > 3) toPlain(JSONTokener(words[3]).nextValue()) else null
                    val reply = if (words[0] == "call") device.call(words[1], words[2], arguments)
                        else device.stage(words[1], words[2], arguments)
                    printMessages(device)
                    println("< $reply")
                }
                "display" -> {
                    if (words[1] == "add") {
                        // Display names may hold spaces, so the line is split again without a
                        // limit and a trailing integer is read as flags: display add HDMI Screen 2
                        // gives name HDMI Screen and flags 2.
                        val rest = line.split(Regex("\\s+")).drop(2)
                        val flags = rest.last().toIntOrNull()
                        val name = (if (flags != null) rest.dropLast(1) else rest).joinToString(" ")
                        println("< display ${device.addDisplay(name, flags ?: 0)}")
                    } else {
                        device.removeDisplay(words[2].toInt())
                    }
                }
                "pause" -> device.pause()
                "resume" -> device.resume()
                "finish" -> device.finish()
                "wait" -> device.advance(words[1].toLong())
                else -> println("< unknown step")
            }
            printMessages(device)
        }
    }

    private fun printMessages(device: Device) {
        val all = device.allSent()
        for (message in all.drop(printed)) {
            // Compared by identity: any messenger other than the app engine's is labelled stage.
            val engine = if (message.messenger === device.messenger) "app" else "stage"
            println("  dart[$engine] <- ${message.channel} ${message.method} ${message.arguments}")
        }
        printed = all.size
    }

    /**
     * Recursively turns JSONObject.NULL into null, objects into maps keyed by name and arrays into
     * lists; strings, numbers and booleans pass through.
     */
    private fun toPlain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        else -> value
    }
}
