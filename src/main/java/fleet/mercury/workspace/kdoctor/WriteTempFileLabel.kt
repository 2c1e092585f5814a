package fleet.mercury.workspace.kdoctor

/**
 * Stateless message supplier, so one instance serves every call.
 */
private object WriteTempFileLabel : () -> String {
  override fun invoke(): String = "writeTempFile"
}
