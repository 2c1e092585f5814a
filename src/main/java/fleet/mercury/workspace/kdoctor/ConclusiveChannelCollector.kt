/*
 * Adapts a ProducerScope into a FlowCollector: each emitted Conclusive is passed to the producer's
 * send, which may suspend.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.doctor.entity.Conclusive

class ConclusiveChannelCollector(private val producerScope: ProducerScope<Conclusive>) : FlowCollector<Conclusive> {
  override suspend fun emit(value: Conclusive) {
    producerScope.send(value)
  }
}
