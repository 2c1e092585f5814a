// Stand-in for the host platform's project root entity (fleet.common.fs).
package fleet.common.fs

import fleet.api.FileAddress
import fleet.api.ProjectRootId

class SharedProjectRootEntity(val fileAddress: FileAddress, val id: ProjectRootId)
