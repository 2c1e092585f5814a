/*
 * Assembles a kdoctor LoggingSystem whose parent is a MacosSystemImpl bound to one host, a working
 * directory root, a coroutine scope and environment overrides. Both the wrapper and its parent
 * receive the same kdoctor logger. By default that logger is an adapter over this class's Fleet
 * logger.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.kotlin.doctor.entity.LoggingSystem
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

class FleetMacosSystem(
  scope: CoroutineScope,
  private val root: FileAddress,
  private val host: Host,
  private val envOverride: Map<String, String> = mapOf(),
  kdoctorLogger: KdoctorLogger = KLoggerKdoctorLoggerAdapter(KLoggers.logger(FleetMacosSystem::class)),
) : LoggingSystem(
  logger = kdoctorLogger,
  parent = MacosSystemImpl(
    logger = kdoctorLogger,
    coroutineScope = scope,
    envOverride = envOverride,
    host = host,
    root = root,
  )
) {
  companion object {
    /**
     * Owner-execute permission bit, 0100 octal as in POSIX mode bits.
     */
    private const val S_IXUSR = 0b1000000
    /**
     * Owner-read permission bit, 0400 octal as in POSIX mode bits.
     */
    private const val S_IRUSR = 0b100000000
  }
}
