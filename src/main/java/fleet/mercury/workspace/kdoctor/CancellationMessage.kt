/*
 * Builds the log text for a cancelled command; the command string is computed only when the
 * message is invoked.
 */
package fleet.mercury.workspace.kdoctor

import java.util.concurrent.CancellationException

internal class CancellationMessage(
  private val e: CancellationException,
  private val cmd: Lazy<String>,
) : () -> String {

  override fun invoke(): String = "Cancellation during the execution of ${cmd.value} due to ${e.localizedMessage}"
}
