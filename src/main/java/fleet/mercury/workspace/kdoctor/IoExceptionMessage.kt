/*
 * Builds the log text for an IOException raised while a command ran, resolving the command string
 * lazily.
 */
package fleet.mercury.workspace.kdoctor

import java.io.IOException

internal class IoExceptionMessage(
  private val e: IOException,
  private val cmd: Lazy<String>,
) : () -> String {

  override fun invoke(): String = "IOException during the execution of ${cmd.value} due to ${e.localizedMessage}"
}
