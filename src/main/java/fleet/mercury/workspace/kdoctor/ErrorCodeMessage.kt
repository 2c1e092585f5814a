/*
 * Builds the log text reporting a command's exit code and full output, resolving the command
 * string only when invoked.
 */
package fleet.mercury.workspace.kdoctor

import org.jetbrains.kotlin.doctor.entity.ProcessResult

internal class ErrorCodeMessage(
  private val result: ProcessResult,
  private val cmd: Lazy<String>,
) : () -> String {

  override fun invoke(): String = "Error code '${cmd.value}' = ${result.code} with fullOutput = ${result.fullOutput}"
}
