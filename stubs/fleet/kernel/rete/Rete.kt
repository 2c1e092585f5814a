// Stand-in for the host platform's reactive queries (fleet.kernel.rete) over the kernel stand-in.
package fleet.kernel.rete

import fleet.kernel.kernelVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

class Query<T>(internal val values: Flow<T>) {
  /**
   * A new value cancels the body still running for the one before.
   */
  suspend fun collect(body: suspend (T) -> Unit) = values.collectLatest(body)
}

fun <T> query(read: () -> T): Query<T> = Query(kernelVersion.map { read() }.distinctUntilChanged())

fun <T : Any> queryNotNull(read: () -> T?): Query<T> = Query(query(read).values.filterNotNull())

fun <A, B> product(first: Query<A>, second: Query<B>): Query<Pair<A, B>> =
  Query(combine(first.values, second.values) { a, b -> a to b }.distinctUntilChanged())

fun <T> Query<T>.asValuesFlow(): Flow<T> = values

suspend fun <T> collect(query: Query<T>, body: suspend (T) -> Unit) = query.collect(body)

class Match(internal val value: Any)

class MatchResult<R>(internal val value: R)

suspend fun <T, R> Match.withMatch(body: suspend CoroutineScope.(T) -> R): MatchResult<R> =
  @Suppress("UNCHECKED_CAST")
  MatchResult(coroutineScope { body(value as T) })

fun <R> MatchResult<R>.getOrNull(): R? = value
