// Stand-in for the host platform's service lookup (fleet.common.services).
package fleet.common.services

import fleet.common.topology.ProvidedService
import fleet.common.topology.ServiceKey
import fleet.common.topology.all

fun <T> singleService(key: ServiceKey<T>, entity: Any): ProvidedService<T>? = all(key).singleOrNull()
