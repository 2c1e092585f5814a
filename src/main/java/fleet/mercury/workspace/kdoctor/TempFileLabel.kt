/*
 * Callable label producing "tempFile = " followed by the stored path.
 */
package fleet.mercury.workspace.kdoctor

internal class TempFileLabel(private val tempFilePath: String) : () -> String {
  override fun invoke(): String = "tempFile = $tempFilePath"
}
