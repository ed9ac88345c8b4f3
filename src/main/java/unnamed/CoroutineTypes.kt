package unnamed

import kotlin.coroutines.Continuation

/** The collector emitAllFromChannel sends to. */
typealias FlowSink = FlowCollector

/** The block awaitClose runs once the channel closes. */
typealias CloseBlock = () -> Unit

/** A suspend block with a receiver, called as (receiver, completion) and returning its result or COROUTINE_SUSPENDED. */
typealias SuspendBlock2 = Function2<Any?, Continuation<Any?>, Any?>
