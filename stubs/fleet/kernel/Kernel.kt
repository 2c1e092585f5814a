// Stand-in for the host platform's kernel (fleet.kernel): entities and state that the host changes,
// and the sagas that run beside a job.
package fleet.kernel

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Counts the changes; every query reads its values again when it moves.
 */
val kernelVersion = MutableStateFlow(0L)

val kernelEntities = CopyOnWriteArrayList<Any>()

fun change(block: () -> Unit) {
  block()
  kernelVersion.update { it + 1 }
}

/**
 * Runs beside the caller; its failure is kept in the result, where awaiting rethrows it.
 */
fun <T> CoroutineScope.saga(entity: Any, body: suspend CoroutineScope.() -> T): Deferred<T> =
  CompletableDeferred<T>().also { result -> launch { result.completeWith(runCatching { body() }) } }

suspend fun <T> withEntities(vararg entities: Any, body: suspend () -> T): T = body()
