/*
 * Kernel entity that pairs a workspace address with an active flag; all() filters the kernel's
 * entities down to these.
 */
package fleet.mercury.common.entities

import fleet.api.FileAddress
import fleet.kernel.kernelEntities

class XcodeWorkspaceEntity(val path: FileAddress, val active: Boolean) {
  companion object {
    fun all(): List<XcodeWorkspaceEntity> = kernelEntities.filterIsInstance<XcodeWorkspaceEntity>()
  }
}
