package fleet.mercury.workspace.utils

import fleet.api.FileAddress
import fleet.gradle.protocol.GradleRunTask
import fleet.gradle.workspace.RunTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Joins chunks of text and emits each whole line without its line break; a last line without one
 * comes out when the chunks end.
 */
fun Flow<String>.lazyJoinToStringThenLines(): Flow<String> = flow {
  val pending = StringBuilder()
  collect { chunk ->
    pending.append(chunk)
    var end = pending.indexOf("\n")
    while (end >= 0) {
      emit(pending.substring(0, end).removeSuffix("\r"))
      pending.delete(0, end + 1)
      end = pending.indexOf("\n")
    }
  }
  if (pending.isNotEmpty()) emit(pending.toString())
}

fun GradleRunTask.toRunTask(name: String, fileAddress: FileAddress): RunTask = RunTask(this, name, fileAddress)
