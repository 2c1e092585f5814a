/*
 * Runs a command on a host with root as its working directory and the overrides merged into its
 * environment. It then packs the exit code and captured stdout and stderr into a kdoctor
 * ProcessResult.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.api.exec.processOutput
import fleet.api.getExitCode
import fleet.common.topology.Host
import org.jetbrains.kotlin.doctor.entity.ProcessResult

internal suspend fun runProcess(
  host: Host,
  command: String,
  args: Array<String>,
  root: FileAddress,
  envOverride: Map<String, String>,
): ProcessResult {
  val process = host.exec.processOutput(
    command,
    *args,
  ) {
    setWorkingDirectory(root.path)
    environment.mergedWith(envOverride)
  }
  val returnCode = process.exitStatus.getExitCode()
  // If no exit code can be read from the exit status, ProcessResult.error is returned and the
  // output is dropped.
  return if (returnCode != null) {
    ProcessResult(
      code = returnCode,
      fullOutput = process.stdoutString(),
      errorOutput = process.stderrString(),
    )
  } else {
    ProcessResult.error
  }
}
