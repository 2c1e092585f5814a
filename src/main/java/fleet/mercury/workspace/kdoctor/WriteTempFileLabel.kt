/*
 * Callable label that always produces the fixed text "writeTempFile".
 */
package fleet.mercury.workspace.kdoctor

internal object WriteTempFileLabel : () -> String {
  override fun invoke(): String = "writeTempFile"
}
