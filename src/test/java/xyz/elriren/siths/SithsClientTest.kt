/*
 * Runs the client against a Redis server on localhost:6379, one test per family of commands. Each
 * test goes through redis, which borrows a pooled client, empties its database first and hands the
 * client back at the end. Each expected value follows from the commands before it in the same
 * test. Nil replies are checked to throw NoSuchElementException, and error replies to throw
 * IllegalStateException. The last test checks the pool's waiting, reuse, discard and
 * failed-creation paths.
 */
package xyz.elriren.siths

import java.net.ConnectException
import java.time.ZonedDateTime
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import xyz.elriren.siths.client.SithsClient
import xyz.elriren.siths.client.pooled.PooledSithsClient
import xyz.elriren.siths.option.*
import xyz.elriren.siths.pooling.*
import xyz.elriren.siths.protocol.*

class SithsClientTest {
    // The pool has two places, so blockingLists can hold a second client while the first one is
    // blocked.
    private val pool = Pool(2, { SithsClient("localhost", 6379) }, ::PooledSithsClient)
    private val none = emptyArray<String>()

    private fun redis(block: suspend CoroutineScope.(PooledSithsClient) -> Unit) = runBlocking {
        val client = pool.get()
        client.flushDb(null)
        block(client)
        pool.release(client)
    }

    @Test
    fun strings() = redis { c ->
        c.set("k", "v", ExistenceCondition.NX, 10.seconds)
        // The key already exists, so NX makes this SET do nothing and the value stays v.
        c.set("k", "w", ExistenceCondition.NX, null)
        assertEquals("v", c.get("k"))
        assertTrue(c.ttl("k") > 9.seconds)
        c.mset(arrayOf("n" to "1"))
        c.incrBy("n", 4)
        assertEquals(5, c.getLong("n"))
        // INCRBYFLOAT answers "5.5" as text, and the double decoder parses it.
        assertEquals(5.5, c.incrByFloat("n", 0.5))
        assertEquals(mapOf("n" to "5.5", "x" to null), c.mget(listOf("n", "x")))
        assertNull(c.getOrNull("x"))
        assertFailsWith<NoSuchElementException> { c.get("x") }
    }

    @Test
    fun keysAndExpiry() = redis { c ->
        c.mset(arrayOf("a" to "1", "b" to "2"))
        assertTrue(c.exists("a", arrayOf("b")))
        // x is missing, so EXISTS answers 1 instead of the 2 that would be needed.
        assertFalse(c.exists("a", arrayOf("x")))
        assertTrue(c.expire("a", 100.seconds, ExpirationCondition.NX))
        // Nanoseconds are cleared so the millisecond round trip through PEXPIREAT and PEXPIRETIME
        // compares equal.
        val at = ZonedDateTime.now().plusHours(1).withNano(0)
        c.expireAt("b", at, null)
        assertEquals(at.toInstant(), c.expireTime("b").toInstant())
        assertTrue(c.persist("b"))
        // After PERSIST, PEXPIRETIME answers -1, which expireTime turns into an exception.
        assertFailsWith<NoSuchElementException> { c.expireTime("b") }
        assertEquals(2, c.del("a", arrayOf("b", "x")))
    }

    @Test
    fun hashes() = redis { c ->
        c.hset("h", "f" to "v", arrayOf("g" to "w"))
        c.hsetAny("h", "n" to 1, emptyArray())
        assertFalse(c.hsetnx("h", "f", "x"))
        // hsetAny stored n as "1", so HINCRBY 2 gives 3.
        assertEquals(3, c.hincrBy("h", "n", 2))
        assertEquals(mapOf("f" to "v", "g" to "w", "n" to "3"), c.hgetAll("h"))
        assertEquals(mapOf("f" to "v", "x" to null), c.hmget("h", "f", arrayOf("x")))
        assertEquals(listOf("f", "g", "n"), c.hkeys("h"))
        assertTrue(c.hexists("h", "g") && c.hget("h", "g") == "w" && c.hgetOrNull("h", "x") == null)
        assertTrue(c.hrandField("h") in c.hkeys("h"))
        // Count 3 equals the hash size, and a positive count returns each field once, so the two
        // maps match.
        assertEquals(c.hgetAll("h"), c.hrandFieldWithValues("h", 3))
        assertEquals(RedisCursor(0, listOf("g" to "w")), c.hscan("h", 0, "g*", null))
        assertEquals(2, c.hdel("h", "f", arrayOf("g")))
        // GET on a hash gets a WRONGTYPE error reply, which runCommand raises as
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { c.get("h") }
    }

    @Test
    fun lists() = redis { c ->
        c.rpush("l", "a", arrayOf("b", "a"))
        c.lpush("l", listOf("y", "z"))
        c.rpushAny("l", 1, none)
        assertEquals(7, c.lpushx("l", "x", none))
        // LPUSH puts y and then z at the head, so z ends up before y; x came from LPUSHX.
        assertEquals(listOf("x", "z", "y", "a", "b", "a", "1"), c.lrange("l", 0, -1))
        // COUNT 0 returns every match, and a sits at positions 3 and 5.
        assertEquals(listOf(3L, 5L), c.lpos("l", "a", null, 0, null))
        // Rank -1 searches from the tail, so the last a, at 5, is found.
        assertEquals(5, c.lpos("l", "a", -1, null))
        assertEquals(8, c.linsert("l", RelativePosition.AFTER, "b", "c"))
        assertTrue(c.lset("l", 0, "u"))
        assertEquals("u", c.lindex("l", 0))
        // Count 0 removes both a, which leaves u, z, y, b, c, 1; LTRIM 1 -2 then keeps z, y, b, c.
        assertEquals(2, c.lrem("l", "a", 0))
        c.ltrim("l", 1, -2)
        assertEquals(4, c.llen("l"))
        assertEquals(listOf("z"), c.lpop("l", null))
        assertEquals("c", c.rpop("l"))
        assertEquals("y", c.lmove("l", "m", ListEnd.LEFT, ListEnd.RIGHT))
        // x does not exist, so LMPOP moves on to m and reports m as the source.
        assertEquals(SourceAndData("m", listOf("y")), c.lmpop(listOf("x", "m"), ListEnd.RIGHT, null))
        assertEquals(listOf("b"), c.lmpop("l", ListEnd.LEFT, 3))
        // Popping the last element deleted l, so LINDEX answers nil.
        assertFailsWith<NoSuchElementException> { c.lindex("l", 0) }
    }

    @Test
    fun blockingLists() = redis { c ->
        c.rpush("l", listOf("a", "b", "c"))
        assertEquals(SourceAndData("l", "a"), c.blpop("x", arrayOf("l"), 1.seconds))
        assertEquals("b", c.blmove("l", "m", ListEnd.LEFT, ListEnd.RIGHT, null))
        assertEquals(SourceAndData("l", listOf("c")), c.blmpop(1, "l", arrayOf("m"), ListEnd.LEFT, 5))
        // l is empty, so after 100 ms BLPOP answers nil and source throws.
        assertFailsWith<NoSuchElementException> { c.blpop("l", none, 100.milliseconds) }
        val other = pool.get()
        // The push can run while c is blocked because runCommand waits on Dispatchers.IO, which
        // leaves the runBlocking thread free. The null timeout sends 0, so BLPOP waits until d
        // arrives.
        launch { delay(300); other.rpush("l", "d", none) }
        assertEquals(SourceAndData("l", "d"), c.blpop("l", none, null))
    }

    @Test
    fun sets() = redis { c ->
        c.sadd("a", "x", arrayOf("y", "z"))
        c.saddAny("b", 1, arrayOf("y"))
        assertEquals(setOf("x", "z"), c.sdiff("a", arrayOf("b")))
        // The intersection of {x, y, z} and {1, y} is {y}, and the difference stored in d is {x,
        // z}.
        assertEquals(listOf(1L, 2L), listOf(c.sinterCard("a", arrayOf("b"), 5), c.sdiffStore("d", "a", arrayOf("b"))))
        assertEquals(mapOf("x" to true, "q" to false), c.smisMember("a", "x", arrayOf("q")))
        assertTrue(c.sisMember("a", "x") && c.smove("a", "b", "x"))
        assertEquals(RedisCursor(0, listOf("z")), c.sscan("a", 0, "z*", null))
        // SMOVE took x, so a holds y and z, and each pop returns one of them.
        assertEquals(setOf("y", "z"), c.spop("a", 1) + c.spop("a"))
        // After the move, b is {1, y, x}, so both named members are removed.
        assertEquals(2, c.srem("b", "1", arrayOf("x")))
        assertFailsWith<NoSuchElementException> { c.spop("a") }
    }

    @Test
    fun sortedSets() = redis { c ->
        c.zadd("z", 1.0 to "a", arrayOf(2.0 to "b", 3.0 to "c"), null, null, false)
        // GT lets b rise from 2 to 5, XX skips the new member d, and c stays at 3 because 0 is
        // lower. CH counts only b, giving 1.
        assertEquals(1, c.zadd("z", listOf(5.0 to "b", 4.0 to "d", 0.0 to "c"), ExistenceCondition.XX, ComparisonCondition.GT, true))
        // Reversed, the set is b, c, a, and Limit(1, 2) keeps c, a.
        assertEquals(listOf("c", "a"), c.zrangeByRank("z", 0, -1, true, Limit(1, 2)).toList())
        assertEquals(listOf("a" to 1.0, "c" to 3.0), c.zrangeByRankWithScores("z", 0, 1, false, null))
        assertEquals(listOf("c", "b"), c.zrangeByScore("z", 2.0, Double.POSITIVE_INFINITY, false, null).toList())
        // REV BYSCORE from 6 down to 0 gives b, c, a, and LIMIT 1 1 keeps c.
        assertEquals(listOf("c" to 3.0), c.zrangeByScoreWithScores("z", 6.0, 0.0, true, Limit(1, 1)))
        // Scores 1 and 3 lie inside [0, 3], so a and c are removed.
        assertEquals(2, c.zremRangeByScore("z", 0.0, 3.0))
        // Redis rejects NX together with GT, and the error reply throws.
        assertFailsWith<IllegalStateException> { c.zadd("z", listOf(1.0 to "x"), ExistenceCondition.NX, ComparisonCondition.GT, false) }
    }

    @Test
    fun scriptsAndServer() = redis { c ->
        val script = "return redis.call('INCRBY', KEYS[1], ARGV[1])"
        // n starts absent, so INCRBY 2 gives 2, and the next call gives 5.
        assertEquals(2L, c.eval(script, listOf("n"), listOf("2")).value)
        assertEquals(5L, c.evalSha(c.scriptLoad(script), listOf("n"), listOf("3")).value)
        assertTrue(c.ping() && c.dbSize() == 1L)
        c.runCommand("CLIENT", "SETNAME", "siths")
        assertTrue(c.clientList().any { it.name == "siths" && it.address.startsWith("127.0.0.1:") })
        c.flushDb(SyncMode.SYNC)
        assertEquals(0, c.dbSize())
        // No script has that digest, so Redis answers with a NOSCRIPT error.
        assertFailsWith<IllegalStateException> { c.evalSha("0".repeat(40), listOf(), listOf()) }
    }

    @Test
    fun pool() = runBlocking {
        val first = pool.get()
        pool.release(first)
        // The released client waits in the free channel, so the next get returns the same object.
        assertSame(first, pool.get())
        val second = pool.get()
        // Both places are now held, so this get suspends on the semaphore.
        val waiting = async { pool.get() }
        delay(100)
        assertFalse(waiting.isCompleted)
        // discard frees a place without putting first back, so the waiting get has to create a new
        // client.
        pool.discard(first)
        assertEquals(PoolStatus.BROKEN, first.status)
        assertNotSame(first, waiting.await())
        val refused = Pool(1, { SithsClient("localhost", 1) }, ::PooledSithsClient)
        // Port 1 refuses the connection. The second attempt also fails with ConnectException
        // rather than timing out, which shows that the failed get gave its place back.
        repeat(2) { assertFailsWith<ConnectException> { withTimeout(1.seconds) { refused.get() } } }
    }
}
