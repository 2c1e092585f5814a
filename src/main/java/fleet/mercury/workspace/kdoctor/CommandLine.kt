/*
 * Renders a command and its arguments as one space-separated line, escaping spaces inside each
 * part with a backslash.
 */
package fleet.mercury.workspace.kdoctor

internal class CommandLine(private val command: String, private val args: Array<String>) : () -> String {

  override fun invoke(): String {
    return (listOf(command) + args).joinToString(" ") { it.replace(" ", "\\ ") }
  }
}
