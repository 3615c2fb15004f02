/*
 * Keeps one socket to a Redis server and implements runCommand by writing the flattened arguments
 * as a RESP2 array of bulk strings, flushing, and parsing the reply with read, which recurses into
 * arrays. Every call shares the same buffered streams, so each request must be written and its
 * whole reply read before the next one starts.
 */
package xyz.elriren.siths.client

import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.elriren.siths.client.api.SithsImmediateClient
import xyz.elriren.siths.protocol.RespType

/** One connection to a Redis server, speaking RESP2; it serves one caller at a time. */
public class SithsClient(host: String, port: Int) : SithsImmediateClient {
    private val socket = Socket(host, port)
    private val input = socket.getInputStream().buffered()
    private val output = socket.getOutputStream().buffered()

    override suspend fun runCommand(vararg args: Any?): RespType<*> = withContext(Dispatchers.IO) {
        val parts = args.flatMap(::flatten).map { it.toByteArray() }
        output.write("*${parts.size}\r\n".toByteArray())
        // The length prefix counts UTF-8 bytes, not characters, so "é" goes out as $2.
        parts.forEach { output.write("$${it.size}\r\n".toByteArray()); output.write(it); output.write("\r\n".toByteArray()) }
        output.flush()
        read()
    }.also { if (it is RespType.Error) error(it.value) }

    private fun flatten(arg: Any?): List<String> = when (arg) {
        null -> emptyList()
        is Array<*> -> arg.flatMap(::flatten)
        is Iterable<*> -> arg.flatMap(::flatten)
        is Pair<*, *> -> flatten(arg.first) + flatten(arg.second)
        else -> listOf(arg.toString())
    }

    private fun line(): String = generateSequence { input.read() }.takeWhile { it >= 0 && it != '\r'.code }
        .map { it.toChar() }.joinToString("").also { input.read() }

    /**
     * Dispatches on the first byte. A bulk body is read together with its CRLF, so $3 reads five
     * bytes and keeps three, and a length of -1 gives Null. At end of stream the type byte is -1,
     * which falls to the error branch.
     */
    private fun read(): RespType<*> {
        val type = input.read()
        val line = line()
        return when (type) {
            '+'.code -> RespType.SimpleString(line)
            '-'.code -> RespType.Error(line)
            ':'.code -> RespType.Integer(line.toLong())
            '$'.code -> if (line == "-1") RespType.Null else RespType.BulkString(input.readNBytes(line.toInt() + 2).decodeToString(0, line.toInt()))
            '*'.code -> if (line == "-1") RespType.Null else RespType.Array(List(line.toInt()) { read() })
            else -> error("Connection to Redis lost")
        }
    }
}
