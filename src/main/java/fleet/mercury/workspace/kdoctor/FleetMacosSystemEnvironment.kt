/*
 * Gives the doctor's system default ways to build command lines, run processes and word failures.
 * Each message is built by wrapping the command in an already-evaluated Lazy and invoking the
 * builder. A test overrides only runCommand, with a call that never returns, to check that execute
 * times out.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.common.topology.Host
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

internal interface FleetMacosSystemEnvironment {
  val logger: KdoctorLogger

  /**
   * The test expects only spaces to be escaped: "ls" with ["my dir", "-l"] gives "ls my\ dir -l".
   */
  fun commandLine(command: String, args: Array<String>): String = CommandLine(command, args)()

  suspend fun runCommand(host: Host, command: String, args: Array<String>, root: FileAddress, envOverride: Map<String, String>): ProcessResult =
    runProcess(host, command, args, root, envOverride)

  fun timeoutLogMessage(e: TimeoutCancellationException, cmd: String): String = TimeoutMessage(e, lazyOf(cmd))()

  fun cancelLogMessage(e: CancellationException, cmd: String): String = CancellationMessage(e, lazyOf(cmd))()

  fun ioErrorLogMessage(e: IOException, cmd: String): String = IoExceptionMessage(e, lazyOf(cmd))()

  fun errorLogMessage(e: Throwable, cmd: String): String = UnexpectedThrowableMessage(e, lazyOf(cmd))()

  fun failureLogMessage(result: ProcessResult, cmd: String): String = ErrorCodeMessage(result, lazyOf(cmd))()
}
