/*
 * Drains the output channel until it is closed, encoding each string to bytes with LF turned into
 * CRLF and sending it to stdout as a Blob.
 */
package fleet.mercury.workspace.kdoctor

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach

fun interface OutputToStdoutPump {
  suspend operator fun invoke(output: Channel<String>, stdout: SendChannel<Blob>)
}

val OutputToStdoutPumpImpl: OutputToStdoutPump
  get() =
    OutputToStdoutPump { output, stdout ->
      output.consumeEach {
        // LF line endings are sent as CRLF
        val converted = it.replace("\n", "\r\n").encodeToByteArray()
        stdout.send(Blob(converted))
      }
    }
