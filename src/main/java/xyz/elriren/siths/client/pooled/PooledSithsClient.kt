/*
 * Implements the full immediate client interface by handing each call, with its arguments
 * unchanged, to the wrapped `resource` and returning its result as is, while also carrying the
 * bookkeeping a pool needs through `PooledResource`. Every shown command override is a one-line
 * delegate: none of them reads or writes `status`, touches `pool`, or keeps state between calls.
 * `status` is a mutable property set at construction and changed only from outside this class.
 * Unless one is passed in, `identifier` is generated per instance, so two wrappers around the same
 * resource still get distinct identifiers.
 */
package xyz.elriren.siths.client.pooled

import java.time.ZonedDateTime
import kotlin.time.Duration
import xyz.elriren.siths.client.api.SithsImmediateClient
import xyz.elriren.siths.common.randomUUID
import xyz.elriren.siths.option.ComparisonCondition
import xyz.elriren.siths.option.ExistenceCondition
import xyz.elriren.siths.option.ExpirationCondition
import xyz.elriren.siths.option.Limit
import xyz.elriren.siths.option.ListEnd
import xyz.elriren.siths.option.RelativePosition
import xyz.elriren.siths.option.SyncMode
import xyz.elriren.siths.pooling.Pool
import xyz.elriren.siths.pooling.PoolStatus
import xyz.elriren.siths.pooling.PooledResource
import xyz.elriren.siths.protocol.RedisClient
import xyz.elriren.siths.protocol.RedisCursor
import xyz.elriren.siths.protocol.RespType
import xyz.elriren.siths.protocol.SourceAndData

// Pool-managed wrapper that forwards every command to the wrapped client
public class PooledSithsClient(
    override val resource: SithsImmediateClient,
    pool: Pool<out SithsImmediateClient, PooledSithsClient>,
    override var status: PoolStatus,
    override val identifier: String = randomUUID()
) : SithsImmediateClient, PooledResource<SithsImmediateClient> {
    /**
     * Because generics are erased, this cast does no runtime check. It lets the constructor accept
     * a pool typed for any subtype of the client, through the `out` projection, while this
     * property still has the invariant type the override declares.
     */
    @Suppress("UNCHECKED_CAST")
    override val pool: Pool<SithsImmediateClient, PooledSithsClient> = pool as Pool<SithsImmediateClient, PooledSithsClient>
    /**
     * The nullable `timeout` is forwarded as is, including null, so how a missing timeout or the
     * blocking wait is handled is decided entirely by `resource`. This wrapper adds no timeout of
     * its own.
     */
    override suspend fun blmove(source: String, destination: String, sourceEnd: ListEnd, destinationEnd: ListEnd, timeout: Duration?): String = resource.blmove(source, destination, sourceEnd, destinationEnd, timeout)
    /**
     * Unlike the neighbouring blocking commands, `timeout` here is a raw `Long`, not a `Duration`.
     * It is passed through unconverted, so its unit is whatever `resource.blmpop` expects.
     */
    override suspend fun blmpop(timeout: Long, key: String, otherKeys: Array<out String>, end: ListEnd, count: Int?): SourceAndData<List<String>> = resource.blmpop(timeout, key, otherKeys, end, count)
    override suspend fun blpop(key: String, otherKeys: Array<out String>, timeout: Duration?): SourceAndData<String> = resource.blpop(key, otherKeys, timeout)
    override suspend fun brpop(key: String, otherKeys: Array<out String>, timeout: Duration?): SourceAndData<String> = resource.brpop(key, otherKeys, timeout)
    override suspend fun clientList(): List<RedisClient> = resource.clientList()
    override suspend fun dbSize(): Long = resource.dbSize()
    /**
     * The `key` plus `rest` shape requires at least one key at compile time. `rest` is handed on
     * as the same array reference, not spread, so this layer makes no copy.
     */
    override suspend fun del(key: String, rest: Array<out String>): Long = resource.del(key, rest)
    /**
     * Keys and arguments stay in two separate lists all the way down. Merging them here would lose
     * which values the script sees as keys.
     */
    override suspend fun eval(script: String, keys: List<String>, args: List<String>): RespType<*> = resource.eval(script, keys, args)
    override suspend fun evalSha(sha: String, keys: List<String>, args: List<String>): RespType<*> = resource.evalSha(sha, keys, args)
    override suspend fun exists(key: String, rest: Array<out String>): Boolean = resource.exists(key, rest)
    override suspend fun expire(key: String, duration: Duration, expirationCondition: ExpirationCondition?): Boolean = resource.expire(key, duration, expirationCondition)
    override suspend fun expireAt(key: String, time: ZonedDateTime, expirationCondition: ExpirationCondition?): Boolean = resource.expireAt(key, time, expirationCondition)
    override suspend fun expireTime(key: String): ZonedDateTime = resource.expireTime(key)
    /**
     * No return type is written, so it is inferred from `resource.flushDb`. Changing the
     * delegate's type changes this override's type as well, which must still match the interface.
     * The same holds for `ltrim`, `mset` and `set` below.
     */
    override suspend fun flushDb(mode: SyncMode?) = resource.flushDb(mode)
    override suspend fun get(key: String): String = resource.get(key)
    override suspend fun getLong(key: String): Long = resource.getLong(key)
    /**
     * The non-null `get` and this nullable variant reach different delegate methods, so any
     * difference in how a missing key is reported lives in `resource`, not here.
     */
    override suspend fun getOrNull(key: String): String? = resource.getOrNull(key)
    override suspend fun hdel(key: String, field: String, rest: Array<out String>): Long = resource.hdel(key, field, rest)
    override suspend fun hexists(key: String, field: String): Boolean = resource.hexists(key, field)
    override suspend fun hget(key: String, field: String): String = resource.hget(key, field)
    override suspend fun hgetAll(key: String): Map<String, String> = resource.hgetAll(key)
    override suspend fun hgetOrNull(key: String, field: String): String? = resource.hgetOrNull(key, field)
    override suspend fun hincrBy(key: String, field: String, increment: Long): Long = resource.hincrBy(key, field, increment)
    override suspend fun hincrByFloat(key: String, field: String, increment: Double): Double = resource.hincrByFloat(key, field, increment)
    override suspend fun hkeys(key: String): List<String> = resource.hkeys(key)
    override suspend fun hlen(key: String): Long = resource.hlen(key)
    override suspend fun hmget(key: String, field: String, rest: Array<out String>): Map<String, String?> = resource.hmget(key, field, rest)
    override suspend fun hrandField(key: String): String = resource.hrandField(key)
    /**
     * This overload is picked at compile time by the presence of `count`. For example,
     * `hrandField("h")` resolves to the single-field form above, while `hrandField("h", 3)`
     * resolves to this list form.
     */
    override suspend fun hrandField(key: String, count: Int): List<String> = resource.hrandField(key, count)
    override suspend fun hrandFieldWithValues(key: String, count: Int): Map<String, String> = resource.hrandFieldWithValues(key, count)
    /**
     * The cursor is passed in and returned by value, so the caller carries the scan position from
     * one call to the next. The wrapper keeps no iteration state.
     */
    override suspend fun hscan(key: String, cursor: Long, match: String?, count: Int?): RedisCursor<Pair<String, String>> = resource.hscan(key, cursor, match, count)
    override suspend fun hset(key: String, pair: Pair<String, String>, rest: Array<out Pair<String, String>>): Long = resource.hset(key, pair, rest)
    /**
     * Values are typed `Any`, and this layer does no conversion; turning them into wire values is
     * left to `resource.hsetAny`.
     */
    override suspend fun hsetAny(key: String, pair: Pair<String, Any>, rest: Array<out Pair<String, Any>>): Long = resource.hsetAny(key, pair, rest)
    override suspend fun hsetnx(key: String, field: String, value: String): Boolean = resource.hsetnx(key, field, value)
    override suspend fun hstrLen(key: String, field: String): Long = resource.hstrLen(key, field)
    override suspend fun hvals(key: String): List<String> = resource.hvals(key)
    override suspend fun incrBy(key: String, value: Long): Long = resource.incrBy(key, value)
    override suspend fun incrByFloat(key: String, value: Double): Double = resource.incrByFloat(key, value)
    override suspend fun lindex(key: String, index: Int): String = resource.lindex(key, index)
    override suspend fun linsert(key: String, relativePosition: RelativePosition, pivot: String, element: String): Long = resource.linsert(key, relativePosition, pivot, element)
    override suspend fun llen(key: String): Long = resource.llen(key)
    override suspend fun lmove(source: String, destination: String, sourceEnd: ListEnd, destinationEnd: ListEnd): String = resource.lmove(source, destination, sourceEnd, destinationEnd)
    override suspend fun lmpop(key: String, end: ListEnd, count: Int?): List<String> = resource.lmpop(key, end, count)
    /**
     * The single-key overload above returns only the popped elements. This multi-key form returns
     * `SourceAndData`, so the caller can also learn which key they came from.
     */
    override suspend fun lmpop(keys: List<String>, end: ListEnd, count: Int?): SourceAndData<List<String>> = resource.lmpop(keys, end, count)
    override suspend fun lpop(key: String): String = resource.lpop(key)
    /**
     * `count` is nullable, yet this overload still differs from `lpop(key)` in its return type. A
     * call that passes null explicitly comes here and forwards null, rather than reaching the
     * single-element form.
     */
    override suspend fun lpop(key: String, count: Int?): List<String> = resource.lpop(key, count)
    /**
     * This overload is chosen when a non-null `count` is given and yields a list of positions. The
     * next one omits `count` and yields a single `Long`.
     */
    override suspend fun lpos(key: String, element: String, rank: Int?, count: Int, maxlen: Int?): List<Long> = resource.lpos(key, element, rank, count, maxlen)
    override suspend fun lpos(key: String, element: String, rank: Int?, maxlen: Int?): Long = resource.lpos(key, element, rank, maxlen)
    override suspend fun lpush(key: String, element: String, rest: Array<out String>): Long = resource.lpush(key, element, rest)
    override suspend fun lpush(key: String, elements: Collection<String>): Long = resource.lpush(key, elements)
    override suspend fun lpushAny(key: String, element: Any, rest: Array<out Any>): Long = resource.lpushAny(key, element, rest)
    override suspend fun lpushx(key: String, element: String, rest: Array<out String>): Long = resource.lpushx(key, element, rest)
    override suspend fun lrange(key: String, start: Int, stop: Int): List<String> = resource.lrange(key, start, stop)
    override suspend fun lrem(key: String, element: String, count: Int): Long = resource.lrem(key, element, count)
    override suspend fun lset(key: String, index: Int, element: String): Boolean = resource.lset(key, index, element)
    override suspend fun ltrim(key: String, start: Int, stop: Int) = resource.ltrim(key, start, stop)
    override suspend fun mget(keys: Collection<String>): Map<String, String?> = resource.mget(keys)
    override suspend fun mset(pairs: Array<out Pair<String, String>>) = resource.mset(pairs)
    override suspend fun persist(key: String): Boolean = resource.persist(key)
    override suspend fun ping(): Boolean = resource.ping()
    override suspend fun rpop(key: String): String = resource.rpop(key)
    override suspend fun rpop(key: String, count: Int?): List<String> = resource.rpop(key, count)
    override suspend fun rpush(key: String, element: String, rest: Array<out String>): Long = resource.rpush(key, element, rest)
    override suspend fun rpush(key: String, elements: Collection<String>): Long = resource.rpush(key, elements)
    override suspend fun rpushAny(key: String, element: Any, rest: Array<out Any>): Long = resource.rpushAny(key, element, rest)
    override suspend fun rpushx(key: String, element: String, rest: Array<out String>): Long = resource.rpushx(key, element, rest)
    /**
     * The spread operator is required. Without it, the whole `args` array would reach the delegate
     * as one element. With it, `runCommand("GET", "k")` arrives here as a two-element array and
     * goes on as two separate arguments.
     */
    override suspend fun runCommand(vararg args: Any?): RespType<*> = resource.runCommand(*args)
    override suspend fun sadd(key: String, value: String, rest: Array<out String>): Long = resource.sadd(key, value, rest)
    /**
     * As with the other `Any` variants, converting the members to strings is not done here.
     */
    override suspend fun saddAny(key: String, value: Any, rest: Array<out Any>): Long = resource.saddAny(key, value, rest)
    override suspend fun scard(key: String): Long = resource.scard(key)
    override suspend fun scriptLoad(script: String): String = resource.scriptLoad(script)
    override suspend fun sdiff(key: String, rest: Array<out String>): Set<String> = resource.sdiff(key, rest)
    override suspend fun sdiffStore(destination: String, key: String, rest: Array<out String>): Long = resource.sdiffStore(destination, key, rest)
    /**
     * `existenceCondition` and `timeToLive` are forwarded as is, including null. Whether a null
     * means "no condition" or "no expiry" is up to `resource`.
     */
    override suspend fun set(key: String, value: String, existenceCondition: ExistenceCondition?, timeToLive: Duration?) = resource.set(key, value, existenceCondition, timeToLive)
    override suspend fun sinter(key: String, rest: Array<out String>): Set<String> = resource.sinter(key, rest)
    override suspend fun sinterCard(key: String, rest: Array<out String>, limit: Int?): Long = resource.sinterCard(key, rest, limit)
    override suspend fun sinterStore(destination: String, key: String, rest: Array<out String>): Long = resource.sinterStore(destination, key, rest)
    override suspend fun sisMember(key: String, member: String): Boolean = resource.sisMember(key, member)
    override suspend fun smembers(key: String): Set<String> = resource.smembers(key)
    override suspend fun smisMember(key: String, member: String, rest: Array<out String>): Map<String, Boolean> = resource.smisMember(key, member, rest)
    override suspend fun smove(source: String, destination: String, member: String): Boolean = resource.smove(source, destination, member)
    override suspend fun spop(key: String): String = resource.spop(key)
    override suspend fun spop(key: String, count: Int?): Set<String> = resource.spop(key, count)
    override suspend fun srandMember(key: String): String = resource.srandMember(key)
    override suspend fun srandMember(key: String, count: Int?): Set<String> = resource.srandMember(key, count)
    override suspend fun srem(key: String, member: String, rest: Array<out String>): Long = resource.srem(key, member, rest)
    /**
     * As with `hscan`, the caller must feed the returned cursor back in to continue; this wrapper
     * tracks nothing between pages.
     */
    override suspend fun sscan(key: String, cursor: Long, match: String?, count: Int?): RedisCursor<String> = resource.sscan(key, cursor, match, count)
    override suspend fun sunion(key: String, rest: Array<out String>): Set<String> = resource.sunion(key, rest)
    override suspend fun sunionStore(destination: String, key: String, rest: Array<out String>): Long = resource.sunionStore(destination, key, rest)
    override suspend fun ttl(key: String): Duration = resource.ttl(key)
    /**
     * Taking the first pair apart from `rest` guarantees at least one score and member at compile
     * time. `returnChanged` and both conditions pass through untouched.
     */
    override suspend fun zadd(
        key: String,
        scoreAndMember: Pair<Double, String>,
        rest: Array<out Pair<Double, String>>,
        existenceCondition: ExistenceCondition?,
        comparisonCondition: ComparisonCondition?,
        returnChanged: Boolean
    ): Long = resource.zadd(key, scoreAndMember, rest, existenceCondition, comparisonCondition, returnChanged)
    /**
     * Unlike the array form, this collection form accepts an empty collection. What happens then
     * is decided by `resource.zadd`.
     */
    override suspend fun zadd(
        key: String,
        scoreAndMembers: Collection<Pair<Double, String>>,
        existenceCondition: ExistenceCondition?,
        comparisonCondition: ComparisonCondition?,
        returnChanged: Boolean
    ): Long = resource.zadd(key, scoreAndMembers, existenceCondition, comparisonCondition, returnChanged)
    /**
     * The ranks are `Int` indices, and `reverse` and `limit` are forwarded unchanged, so this
     * layer does no bounds or sign checks on `start` and `stop`.
     */
    override suspend fun zrangeByRank(
        key: String,
        start: Int,
        stop: Int,
        reverse: Boolean,
        limit: Limit?
    ): Set<String> = resource.zrangeByRank(key, start, stop, reverse, limit)
    /**
     * This returns a `List` of member and score pairs rather than a `Set`, so the order and scores
     * come back just as `resource` produced them.
     */
    override suspend fun zrangeByRankWithScores(key: String, start: Int, stop: Int, reverse: Boolean, limit: Limit?): List<Pair<String, Double>> = resource.zrangeByRankWithScores(key, start, stop, reverse, limit)
    override suspend fun zrangeByScore(key: String, start: Double, stop: Double, reverse: Boolean, limit: Limit?): Set<String> = resource.zrangeByScore(key, start, stop, reverse, limit)
    override suspend fun zrangeByScoreWithScores(key: String, start: Double, stop: Double, reverse: Boolean, limit: Limit?): List<Pair<String, Double>> = resource.zrangeByScoreWithScores(key, start, stop, reverse, limit)
    /**
     * The `min` and `max` doubles are forwarded without any mapping of special values, so infinite
     * or NaN bounds reach `resource` as given.
     */
    override suspend fun zremRangeByScore(key: String, min: Double, max: Double): Long = resource.zremRangeByScore(key, min, max)
}
