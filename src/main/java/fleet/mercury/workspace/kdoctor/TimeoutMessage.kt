/*
 * Builds the log text for a command that hit a timeout; the command string is computed only on
 * invocation.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.TimeoutCancellationException

internal class TimeoutMessage(
  private val e: TimeoutCancellationException,
  private val cmd: Lazy<String>,
) : () -> String {

  override fun invoke(): String = "Timeout while running ${cmd.value} due to ${e.localizedMessage}"
}
