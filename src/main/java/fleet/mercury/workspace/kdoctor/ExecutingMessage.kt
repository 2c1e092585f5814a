/*
 * Lazily formats the log line announcing that a command starts.
 */
package fleet.mercury.workspace.kdoctor

internal class ExecutingMessage(private val cmd: Lazy<String>) : () -> String {

  override fun invoke(): String = "Executing ${cmd.value}"
}
