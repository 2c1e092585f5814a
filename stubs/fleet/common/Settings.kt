// Stand-in for the host platform's settings (fleet.common.settings): the host sets them through the kernel.
package fleet.common.settings

import java.util.concurrent.ConcurrentHashMap

class SettingsKey<T : Any>(val name: String, val default: T)

val hostSettings = ConcurrentHashMap<Pair<String, SettingsKey<*>>, Any>()

@Suppress("UNCHECKED_CAST")
fun <T : Any> queryHostSettings(hostId: String, key: SettingsKey<T>): T = hostSettings[hostId to key] as T? ?: key.default
