/*
 * Runs a command on a host under a 60-second timeout and turns every outcome into a ProcessResult
 * instead of throwing, unless the enclosing scope was itself cancelled. Any nonzero code,
 * including the synthesized timeout, cancellation and error results, is then logged as a failure.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.common.topology.Host
import java.io.IOException
import kotlin.LazyThreadSafetyMode
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

internal suspend fun FleetMacosSystemEnvironment.execute(
  kdoctorLogger: KdoctorLogger,
  command: String,
  args: Array<String>,
  host: Host,
  root: FileAddress,
  envOverride: Map<String, String>,
) = coroutineScope {
  // Built only on first use, so the command line is formed at most once; NONE skips locking
  // because only this coroutine reads it.
  val cmd by lazy(LazyThreadSafetyMode.NONE) { commandLine(command, args) }
  kdoctorLogger.i { cmd }
  val result = try {
    withTimeout(60.seconds) {
      runCommand(host, command, args, root, envOverride)
    }
  }
  catch (e: TimeoutCancellationException) {
    // This handler must precede the CancellationException one, because
    // TimeoutCancellationException extends it and would otherwise be treated as cancellation.
    logger.e { timeoutLogMessage(e, cmd) }
    ProcessResult(124, null, "<Timeout>")
  }
  catch (e: CancellationException) {
    // rethrows if this scope itself was cancelled
    coroutineContext.ensureActive()
    logger.e { cancelLogMessage(e, cmd) }
    ProcessResult(124, null, "<Cancelled>")
  }
  catch (e: IOException) {
    logger.e(e) { ioErrorLogMessage(e, cmd) }
    ProcessResult.error
  }
  catch (e: Throwable) {
    logger.e(e) { errorLogMessage(e, cmd) }
    ProcessResult.error
  }
  if (result.code != 0) {
    logger.e { failureLogMessage(result, cmd) }
  }
  result
}
