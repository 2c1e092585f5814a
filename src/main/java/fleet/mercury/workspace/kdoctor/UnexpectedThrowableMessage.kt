/*
 * Builds the log text for any other Throwable raised while a command ran, resolving it lazily.
 */
package fleet.mercury.workspace.kdoctor

internal class UnexpectedThrowableMessage(
  private val e: Throwable,
  private val cmd: Lazy<String>,
) : () -> String {

  override fun invoke(): String = "Unexpected Throwable during the execution of ${cmd.value} due to ${e.localizedMessage}"
}
