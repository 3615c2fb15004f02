/*
 * Models the five RESP2 reply kinds as subclasses that carry their decoded value. Nil bulk strings
 * and nil arrays share the Null object, whose value is null, and the data classes below hold
 * multi-part replies.
 */
package xyz.elriren.siths.protocol

/** A RESP2 reply and the value it carries. */
public sealed class RespType<T>(public val value: T) {
    public class SimpleString(value: String) : RespType<String>(value)
    public class Error(value: String) : RespType<String>(value)
    public class Integer(value: Long) : RespType<Long>(value)
    public class BulkString(value: String) : RespType<String>(value)
    public object Null : RespType<Nothing?>(null)
    public class Array(value: List<RespType<*>>) : RespType<List<RespType<*>>>(value)
}

public data class SourceAndData<T>(val source: String, val data: T)

public data class RedisCursor<T>(val cursor: Long, val items: List<T>)

public data class RedisClient(val id: Long, val address: String, val name: String)
