/*
 * Maps each Redis command to a suspend default method that builds the argument list, passes it to
 * runCommand and decodes the RespType reply through the private decoders below the interface.
 * Optional clauses come from option or Limit.args, which yield null when absent, so runCommand's
 * flattening drops them. Enum options go out through toString, which gives their names. Every
 * decoder passes through nonNil, and a reply of an unexpected kind fails its cast with
 * ClassCastException. runCommand is the only member an implementation has to supply.
 */
package xyz.elriren.siths.client.api

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import xyz.elriren.siths.option.ComparisonCondition
import xyz.elriren.siths.option.ExistenceCondition
import xyz.elriren.siths.option.ExpirationCondition
import xyz.elriren.siths.option.Limit
import xyz.elriren.siths.option.ListEnd
import xyz.elriren.siths.option.RelativePosition
import xyz.elriren.siths.option.SyncMode
import xyz.elriren.siths.protocol.RedisClient
import xyz.elriren.siths.protocol.RedisCursor
import xyz.elriren.siths.protocol.RespType
import xyz.elriren.siths.protocol.SourceAndData

/** Redis commands built on runCommand. Where the result type is non-null, a nil answer throws NoSuchElementException. */
public interface SithsImmediateClient {
    /** Sends one command and returns its reply; an error reply throws. Arrays, collections and pairs in args are spread, nulls left out, other values sent as toString(). */
    public suspend fun runCommand(vararg args: Any?): RespType<*>

    /** A null timeout blocks until an element comes. */
    public suspend fun blmove(source: String, destination: String, sourceEnd: ListEnd, destinationEnd: ListEnd, timeout: Duration?): String = runCommand("BLMOVE", source, destination, sourceEnd, destinationEnd, timeout.inSeconds).string
    /**
     * The key count must come before the keys, so 1 + otherKeys.size is sent: blmpop(1, "l",
     * ["m"], LEFT, 5) sends BLMPOP 1 2 l m LEFT COUNT 5. The reply is [key, elements], and a
     * timeout gives nil, which throws.
     */
    public suspend fun blmpop(timeout: Long, key: String, otherKeys: Array<out String>, end: ListEnd, count: Int?): SourceAndData<List<String>> = runCommand("BLMPOP", timeout, 1 + otherKeys.size, key, otherKeys, end, option("COUNT", count)).source { it.strings }
    /**
     * The reply is [key, element], read by source; when the timeout runs out, the nil reply throws
     * NoSuchElementException.
     */
    public suspend fun blpop(key: String, otherKeys: Array<out String>, timeout: Duration?): SourceAndData<String> = runCommand("BLPOP", key, otherKeys, timeout.inSeconds).source { it.string }
    public suspend fun brpop(key: String, otherKeys: Array<out String>, timeout: Duration?): SourceAndData<String> = runCommand("BRPOP", key, otherKeys, timeout.inSeconds).source { it.string }
    /**
     * CLIENT LIST gives one line per connection, made of space-separated key=value fields. Each
     * line becomes a map, and a line lacking id, addr or name makes getValue throw
     * NoSuchElementException.
     */
    public suspend fun clientList(): List<RedisClient> = runCommand("CLIENT", "LIST").string.trim().lines().map { line ->
        line.split(' ').associate { it.substringBefore('=') to it.substringAfter('=') }.let { RedisClient(it.getValue("id").toLong(), it.getValue("addr"), it.getValue("name")) }
    }
    public suspend fun dbSize(): Long = runCommand("DBSIZE").long
    public suspend fun del(key: String, rest: Array<out String>): Long = runCommand("DEL", key, rest).long
    /**
     * The key count goes before the keys so Redis can tell KEYS from ARGV. The raw reply is
     * returned because a script may answer with any type.
     */
    public suspend fun eval(script: String, keys: List<String>, args: List<String>): RespType<*> = runCommand("EVAL", script, keys.size, keys, args)
    public suspend fun evalSha(sha: String, keys: List<String>, args: List<String>): RespType<*> = runCommand("EVALSHA", sha, keys.size, keys, args)
    /** True when every key named exists. */
    public suspend fun exists(key: String, rest: Array<out String>): Boolean = runCommand("EXISTS", key, rest).long == 1L + rest.size
    /**
     * PEXPIRE keeps millisecond precision. A null condition is left out, and Redis answers 1 when
     * a timeout was set.
     */
    public suspend fun expire(key: String, duration: Duration, expirationCondition: ExpirationCondition?): Boolean = runCommand("PEXPIRE", key, duration.inWholeMilliseconds, expirationCondition).bool
    public suspend fun expireAt(key: String, time: ZonedDateTime, expirationCondition: ExpirationCondition?): Boolean = runCommand("PEXPIREAT", key, time.toInstant().toEpochMilli(), expirationCondition).bool
    /** Throws also when the key has no expiry. */
    public suspend fun expireTime(key: String): ZonedDateTime = runCommand("PEXPIRETIME", key).long.let {
        // PEXPIRETIME answers -1 when the key has no expiry and -2 when the key is missing. Both
        // are negative and throw; any other value is read as epoch milliseconds in UTC.
        Instant.ofEpochMilli(if (it < 0) throw NoSuchElementException("$key has no expiry") else it).atZone(ZoneOffset.UTC)
    }
    public suspend fun flushDb(mode: SyncMode?) { runCommand("FLUSHDB", mode) }
    public suspend fun get(key: String): String = runCommand("GET", key).string
    /**
     * The text value is parsed, so a non-integer string throws NumberFormatException.
     */
    public suspend fun getLong(key: String): Long = get(key).toLong()
    /**
     * Reads value directly instead of going through nonNil, so a Null reply gives null rather than
     * throwing.
     */
    public suspend fun getOrNull(key: String): String? = runCommand("GET", key).value as String?
    public suspend fun hdel(key: String, field: String, rest: Array<out String>): Long = runCommand("HDEL", key, field, rest).long
    public suspend fun hexists(key: String, field: String): Boolean = runCommand("HEXISTS", key, field).bool
    public suspend fun hget(key: String, field: String): String = runCommand("HGET", key, field).string
    /**
     * HGETALL answers a flat list of field, value, field, value, which pairs regroups.
     */
    public suspend fun hgetAll(key: String): Map<String, String> = runCommand("HGETALL", key).pairs.toMap()
    public suspend fun hgetOrNull(key: String, field: String): String? = runCommand("HGET", key, field).value as String?
    public suspend fun hincrBy(key: String, field: String, increment: Long): Long = runCommand("HINCRBY", key, field, increment).long
    public suspend fun hincrByFloat(key: String, field: String, increment: Double): Double = runCommand("HINCRBYFLOAT", key, field, increment).double
    public suspend fun hkeys(key: String): List<String> = runCommand("HKEYS", key).strings
    public suspend fun hlen(key: String): Long = runCommand("HLEN", key).long
    /**
     * Pairs each requested field with the reply element at the same position; a missing field
     * comes back as nil and maps to null.
     */
    public suspend fun hmget(key: String, field: String, rest: Array<out String>): Map<String, String?> = (listOf(field) + rest).zip(runCommand("HMGET", key, field, rest).nullableStrings).toMap()
    public suspend fun hrandField(key: String): String = runCommand("HRANDFIELD", key).string
    public suspend fun hrandField(key: String, count: Int): List<String> = runCommand("HRANDFIELD", key, count).strings
    public suspend fun hrandFieldWithValues(key: String, count: Int): Map<String, String> = runCommand("HRANDFIELD", key, count, "WITHVALUES").pairs.toMap()
    /**
     * The reply is [next cursor, flat field/value list], and a next cursor of 0 means the scan is
     * complete.
     */
    public suspend fun hscan(key: String, cursor: Long, match: String?, count: Int?): RedisCursor<Pair<String, String>> = runCommand("HSCAN", key, cursor, option("MATCH", match), option("COUNT", count)).cursor { it.pairs }
    /**
     * Each Pair spreads into field then value, so the command reads HSET key f v g w.
     */
    public suspend fun hset(key: String, pair: Pair<String, String>, rest: Array<out Pair<String, String>>): Long = runCommand("HSET", key, pair, rest).long
    public suspend fun hsetAny(key: String, pair: Pair<String, Any>, rest: Array<out Pair<String, Any>>): Long = runCommand("HSET", key, pair, rest).long
    public suspend fun hsetnx(key: String, field: String, value: String): Boolean = runCommand("HSETNX", key, field, value).bool
    public suspend fun hstrLen(key: String, field: String): Long = runCommand("HSTRLEN", key, field).long
    public suspend fun hvals(key: String): List<String> = runCommand("HVALS", key).strings
    public suspend fun incrBy(key: String, value: Long): Long = runCommand("INCRBY", key, value).long
    public suspend fun incrByFloat(key: String, value: Double): Double = runCommand("INCRBYFLOAT", key, value).double
    public suspend fun lindex(key: String, index: Int): String = runCommand("LINDEX", key, index).string
    public suspend fun linsert(key: String, relativePosition: RelativePosition, pivot: String, element: String): Long = runCommand("LINSERT", key, relativePosition, pivot, element).long
    public suspend fun llen(key: String): Long = runCommand("LLEN", key).long
    public suspend fun lmove(source: String, destination: String, sourceEnd: ListEnd, destinationEnd: ListEnd): String = runCommand("LMOVE", source, destination, sourceEnd, destinationEnd).string
    public suspend fun lmpop(key: String, end: ListEnd, count: Int?): List<String> = lmpop(listOf(key), end, count).data
    public suspend fun lmpop(keys: List<String>, end: ListEnd, count: Int?): SourceAndData<List<String>> = runCommand("LMPOP", keys.size, keys, end, option("COUNT", count)).source { it.strings }
    public suspend fun lpop(key: String): String = runCommand("LPOP", key).string
    /**
     * A null count is sent as 1, so Redis always answers with an array, which the list decoder
     * needs.
     */
    public suspend fun lpop(key: String, count: Int?): List<String> = runCommand("LPOP", key, count ?: 1).strings
    /**
     * COUNT is always sent, so Redis answers with an array of positions; COUNT 0 asks for every
     * match.
     */
    public suspend fun lpos(key: String, element: String, rank: Int?, count: Int, maxlen: Int?): List<Long> = runCommand("LPOS", key, element, option("RANK", rank), "COUNT", count, option("MAXLEN", maxlen)).list.map { it.long }
    /**
     * Without COUNT, Redis answers a single position, or nil when the element is absent, which
     * throws.
     */
    public suspend fun lpos(key: String, element: String, rank: Int?, maxlen: Int?): Long = runCommand("LPOS", key, element, option("RANK", rank), option("MAXLEN", maxlen)).long
    public suspend fun lpush(key: String, element: String, rest: Array<out String>): Long = runCommand("LPUSH", key, element, rest).long
    public suspend fun lpush(key: String, elements: Collection<String>): Long = runCommand("LPUSH", key, elements).long
    public suspend fun lpushAny(key: String, element: Any, rest: Array<out Any>): Long = runCommand("LPUSH", key, element, rest).long
    public suspend fun lpushx(key: String, element: String, rest: Array<out String>): Long = runCommand("LPUSHX", key, element, rest).long
    public suspend fun lrange(key: String, start: Int, stop: Int): List<String> = runCommand("LRANGE", key, start, stop).strings
    /**
     * The arguments are reordered because LREM takes the count before the element; a count of 0
     * removes every match.
     */
    public suspend fun lrem(key: String, element: String, count: Int): Long = runCommand("LREM", key, count, element).long
    /**
     * LSET answers OK on success. An index out of range, or a missing key, comes back as an error
     * reply and throws inside runCommand.
     */
    public suspend fun lset(key: String, index: Int, element: String): Boolean = runCommand("LSET", key, index, element).value == "OK"
    public suspend fun ltrim(key: String, start: Int, stop: Int) { runCommand("LTRIM", key, start, stop) }
    /**
     * Keys are zipped with the reply in order, so the map holds null for each key Redis did not
     * find.
     */
    public suspend fun mget(keys: Collection<String>): Map<String, String?> = keys.zip(runCommand("MGET", keys).nullableStrings).toMap()
    /**
     * The pairs array is flattened into key, value, key, value.
     */
    public suspend fun mset(pairs: Array<out Pair<String, String>>) { runCommand("MSET", pairs) }
    public suspend fun persist(key: String): Boolean = runCommand("PERSIST", key).bool
    /**
     * Any reply other than PONG gives false instead of throwing.
     */
    public suspend fun ping(): Boolean = runCommand("PING").value == "PONG"
    public suspend fun rpop(key: String): String = runCommand("RPOP", key).string
    public suspend fun rpop(key: String, count: Int?): List<String> = runCommand("RPOP", key, count ?: 1).strings
    public suspend fun rpush(key: String, element: String, rest: Array<out String>): Long = runCommand("RPUSH", key, element, rest).long
    public suspend fun rpush(key: String, elements: Collection<String>): Long = runCommand("RPUSH", key, elements).long
    public suspend fun rpushAny(key: String, element: Any, rest: Array<out Any>): Long = runCommand("RPUSH", key, element, rest).long
    public suspend fun rpushx(key: String, element: String, rest: Array<out String>): Long = runCommand("RPUSHX", key, element, rest).long
    public suspend fun sadd(key: String, value: String, rest: Array<out String>): Long = runCommand("SADD", key, value, rest).long
    public suspend fun saddAny(key: String, value: Any, rest: Array<out Any>): Long = runCommand("SADD", key, value, rest).long
    public suspend fun scard(key: String): Long = runCommand("SCARD", key).long
    public suspend fun scriptLoad(script: String): String = runCommand("SCRIPT", "LOAD", script).string
    public suspend fun sdiff(key: String, rest: Array<out String>): Set<String> = runCommand("SDIFF", key, rest).set
    public suspend fun sdiffStore(destination: String, key: String, rest: Array<out String>): Long = runCommand("SDIFFSTORE", destination, key, rest).long
    /**
     * Only the PX form is built for a time to live. When NX or XX blocks the write, Redis answers
     * nil; set does not read the reply, so it returns normally either way.
     */
    public suspend fun set(key: String, value: String, existenceCondition: ExistenceCondition?, timeToLive: Duration?) { runCommand("SET", key, value, existenceCondition, option("PX", timeToLive?.inWholeMilliseconds)) }
    public suspend fun sinter(key: String, rest: Array<out String>): Set<String> = runCommand("SINTER", key, rest).set
    /**
     * The key count is sent before the keys, as SINTERCARD requires, and LIMIT stops the count at
     * that number.
     */
    public suspend fun sinterCard(key: String, rest: Array<out String>, limit: Int?): Long = runCommand("SINTERCARD", 1 + rest.size, key, rest, option("LIMIT", limit)).long
    public suspend fun sinterStore(destination: String, key: String, rest: Array<out String>): Long = runCommand("SINTERSTORE", destination, key, rest).long
    public suspend fun sisMember(key: String, member: String): Boolean = runCommand("SISMEMBER", key, member).bool
    public suspend fun smembers(key: String): Set<String> = runCommand("SMEMBERS", key).set
    /**
     * SMISMEMBER answers 1 or 0 for each member in request order, and these are zipped with the
     * names.
     */
    public suspend fun smisMember(key: String, member: String, rest: Array<out String>): Map<String, Boolean> = (listOf(member) + rest).zip(runCommand("SMISMEMBER", key, member, rest).list.map { it.bool }).toMap()
    public suspend fun smove(source: String, destination: String, member: String): Boolean = runCommand("SMOVE", source, destination, member).bool
    public suspend fun spop(key: String): String = runCommand("SPOP", key).string
    /**
     * A null count becomes 1, so the reply is always an array.
     */
    public suspend fun spop(key: String, count: Int?): Set<String> = runCommand("SPOP", key, count ?: 1).set
    public suspend fun srandMember(key: String): String = runCommand("SRANDMEMBER", key).string
    public suspend fun srandMember(key: String, count: Int?): Set<String> = runCommand("SRANDMEMBER", key, count ?: 1).set
    public suspend fun srem(key: String, member: String, rest: Array<out String>): Long = runCommand("SREM", key, member, rest).long
    public suspend fun sscan(key: String, cursor: Long, match: String?, count: Int?): RedisCursor<String> = runCommand("SSCAN", key, cursor, option("MATCH", match), option("COUNT", count)).cursor { it.strings }
    public suspend fun sunion(key: String, rest: Array<out String>): Set<String> = runCommand("SUNION", key, rest).set
    public suspend fun sunionStore(destination: String, key: String, rest: Array<out String>): Long = runCommand("SUNIONSTORE", destination, key, rest).long
    /** As Redis answers: -1 ms for a key without expiry, -2 ms for an absent key. */
    public suspend fun ttl(key: String): Duration = runCommand("PTTL", key).long.milliseconds
    public suspend fun zadd(key: String, scoreAndMember: Pair<Double, String>, rest: Array<out Pair<Double, String>>, existenceCondition: ExistenceCondition?, comparisonCondition: ComparisonCondition?, returnChanged: Boolean): Long = zadd(key, listOf(scoreAndMember) + rest, existenceCondition, comparisonCondition, returnChanged)
    /**
     * The options must come before the pairs, and each Pair spreads to score then member, which is
     * ZADD's order. With CH, the answer counts changed members as well as added ones.
     */
    public suspend fun zadd(key: String, scoreAndMembers: Collection<Pair<Double, String>>, existenceCondition: ExistenceCondition?, comparisonCondition: ComparisonCondition?, returnChanged: Boolean): Long = runCommand("ZADD", key, existenceCondition, comparisonCondition, "CH".takeIf { returnChanged }, scoreAndMembers).long
    /** Redis takes no LIMIT on ranks, so the limit is applied to the ranks it answers. */
    public suspend fun zrangeByRank(key: String, start: Int, stop: Int, reverse: Boolean, limit: Limit?): Set<String> = runCommand("ZRANGE", key, start, stop, "REV".takeIf { reverse }).strings.limited(limit).toSet()
    /**
     * WITHSCORES makes Redis interleave each member with its score, and scored turns these into
     * pairs; the limit is applied after the reply, as in zrangeByRank.
     */
    public suspend fun zrangeByRankWithScores(key: String, start: Int, stop: Int, reverse: Boolean, limit: Limit?): List<Pair<String, Double>> = runCommand("ZRANGE", key, start, stop, "REV".takeIf { reverse }, "WITHSCORES").scored.limited(limit)
    /**
     * Here Redis applies LIMIT itself. With REV the start is the higher score, so a reversed range
     * is written 6.0, 0.0.
     */
    public suspend fun zrangeByScore(key: String, start: Double, stop: Double, reverse: Boolean, limit: Limit?): Set<String> = runCommand("ZRANGE", key, start, stop, "BYSCORE", "REV".takeIf { reverse }, limit.args).set
    public suspend fun zrangeByScoreWithScores(key: String, start: Double, stop: Double, reverse: Boolean, limit: Limit?): List<Pair<String, Double>> = runCommand("ZRANGE", key, start, stop, "BYSCORE", "REV".takeIf { reverse }, limit.args, "WITHSCORES").scored
    /**
     * Both bounds are inclusive, and the answer is the number of members removed.
     */
    public suspend fun zremRangeByScore(key: String, min: Double, max: Double): Long = runCommand("ZREMRANGEBYSCORE", key, min, max).long
}

/**
 * Gives the keyword and its value as a list, or null when the value is null, so runCommand leaves
 * the whole clause out: option("COUNT", 5) sends COUNT 5, and option("COUNT", null) sends nothing.
 */
private fun option(name: String, value: Any?): List<Any>? = value?.let { listOf(name, it) }
/**
 * Blocking commands take seconds with a fraction, so 1500 ms becomes 1.5. A null duration becomes
 * 0, which Redis reads as waiting without limit.
 */
private val Duration?.inSeconds: Double get() = (this?.inWholeMilliseconds ?: 0) / 1000.0
private val Limit?.args: List<Any>? get() = this?.let { listOf("LIMIT", offset, count) }
/**
 * Applies offset and count to the list: Limit(1, 2) on [b, c, a] keeps [c, a].
 */
private fun <T> List<T>.limited(limit: Limit?): List<T> = if (limit == null) this else drop(limit.offset).take(limit.count)

/**
 * Every decoder below starts here, so a Null reply turns into NoSuchElementException.
 */
private val RespType<*>.nonNil: Any get() = value ?: throw NoSuchElementException("Redis answered nil")
private val RespType<*>.string: String get() = nonNil as String
private val RespType<*>.long: Long get() = nonNil as Long
/**
 * Redis answers the integer 1 or 0 for yes/no commands; any value other than 1 reads as false.
 */
private val RespType<*>.bool: Boolean get() = long == 1L
/**
 * RESP2 carries floating-point answers as bulk strings, so the text is parsed.
 */
private val RespType<*>.double: Double get() = string.toDouble()
@Suppress("UNCHECKED_CAST")
private val RespType<*>.list: List<RespType<*>> get() = nonNil as List<RespType<*>>
/**
 * Each element must be a non-nil string; a nil element inside the array throws.
 */
private val RespType<*>.strings: List<String> get() = list.map { it.string }
/**
 * Keeps nil elements as null, for the replies of MGET and HMGET.
 */
private val RespType<*>.nullableStrings: List<String?> get() = list.map { it.value as String? }
private val RespType<*>.set: Set<String> get() = strings.toSet()
/**
 * Groups the flat list two at a time: [f, v, g, w] becomes (f, v), (g, w).
 */
private val RespType<*>.pairs: List<Pair<String, String>> get() = strings.chunked(2) { it[0] to it[1] }
private val RespType<*>.scored: List<Pair<String, Double>> get() = pairs.map { it.first to it.second.toDouble() }
/**
 * For replies shaped [key, data], the key tells which list the data came from.
 */
private fun <T> RespType<*>.source(data: (RespType<*>) -> T): SourceAndData<T> = list.let { SourceAndData(it[0].string, data(it[1])) }
/**
 * The cursor arrives as a bulk string, so it is parsed to Long; the second element holds the
 * items.
 */
private fun <T> RespType<*>.cursor(items: (RespType<*>) -> List<T>): RedisCursor<T> = list.let { RedisCursor(it[0].string.toLong(), items(it[1])) }
