/*
 * Defines one settings key, defaulting to true, that hosts store under their host id.
 */
package fleet.mercury.common

import fleet.common.settings.SettingsKey

object FleetMercurySettingsKeys {
  val autoAddSwiftToXcodeSettingsKey = SettingsKey("mercury.xcode.autoAddSwift", true)
}
