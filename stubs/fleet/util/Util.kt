// Stand-in for the host platform's utilities (fleet.util).
package fleet.util

import java.util.UUID

object UID {
  fun random(): String = UUID.randomUUID().toString().replace("-", "")
}

fun <T> List<T>.singleOrNullOrThrow(): T? {
  check(size <= 1) { "Expected at most one element, got $size" }
  return firstOrNull()
}
