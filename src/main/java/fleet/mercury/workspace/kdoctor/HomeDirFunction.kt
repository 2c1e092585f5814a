/*
 * Supplies the user.home system property, read anew on every invocation.
 */
package fleet.mercury.workspace.kdoctor

object HomeDirFunction : () -> String by { System.getProperty("user.home") }
