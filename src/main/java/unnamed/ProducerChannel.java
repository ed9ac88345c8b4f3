package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelCoroutine;
import kotlinx.coroutines.channels.ProducerScope;

/**
 * The coroutine of a producer: it is the Job of its own context and sends into the channel it
 * wraps, which it closes when its block ends (with the cause when it fails).
 */
public class ProducerChannel extends ChannelCoroutine<Object> implements ProducerScope<Object> {
    public ProducerChannel(CoroutineContext parentContext, Channel<Object> channel) {
        super(parentContext, channel, true, true);
    }

    /** The channel the elements are buffered in. */
    public final Channel<Object> getBuffer() {
        return get_channel();
    }

    @Override
    protected void onCompleted(Unit value) {
        get_channel().close(null);
    }

    @Override
    protected void onCancelled(Throwable cause, boolean handled) {
        get_channel().close(cause);
    }
}
