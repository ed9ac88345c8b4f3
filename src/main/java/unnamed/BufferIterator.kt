package unnamed

import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Reads a channel one element at a time: hasNext suspends until an element arrives and keeps it in
 * receiveResult. A channel closed normally ends the iteration; one closed with a cause yields
 * CHANNEL_CLOSED, and receiveException gives that cause.
 */
class BufferIterator(@JvmField val channel: ReceiveChannel<Any?>) {
    @JvmField
    var receiveResult: Any? = ChannelSymbols.NO_RECEIVE_RESULT

    suspend fun hasNext(): Boolean {
        // An element received by an earlier call and not read yet is still the next one.
        if (receiveResult !== ChannelSymbols.NO_RECEIVE_RESULT && receiveResult !== ChannelSymbols.CHANNEL_CLOSED) {
            return true
        }
        val result = channel.receiveCatching()
        if (result.isClosed) {
            if (result.exceptionOrNull() == null) return false
            receiveResult = ChannelSymbols.CHANNEL_CLOSED
            return true
        }
        receiveResult = result.getOrNull()
        return true
    }
}

/** The exception a receive from this closed channel fails with: its close cause, if it has one. */
fun ReceiveChannel<*>.receiveException(): Throwable =
    tryReceive().exceptionOrNull() ?: ClosedReceiveChannelException("Channel was closed")
