/*
 * Two-argument function whose behavior is fixed by kind. Kind 0 forwards two Integers to
 * MainActivity.notifyPushInboxWake. Kind 1 is a fold step that checks one coroutine context
 * element against the collector's context. Kind 2 finds the next char from a set. Any other kind
 * forwards two Strings to VideoPlayerPlugin.a. target holds whatever object the chosen kind needs.
 */
package unnamed;

import com.tellerio.app.MainActivity;

import io.flutter.FlutterInjector;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;

public final class ValueFunction implements BinaryFunction, WakeListener {
    public final int kind;
    public final Object target;

    public ValueFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return MainActivity.notifyPushInboxWake((MainActivity) this.target, (Integer) first, (Integer) second);
            case 1: {
                // Counts matching context elements; the job element must belong to the collector's own coroutine
                FlowCollectorGuard guard = (FlowCollectorGuard) this.target;
                int count = (Integer) first;
                ContextElement element = (ContextElement) second;
                ContextKey key = element.getKey();
                ContextElement collectElement = guard.collectContext.get(key);
                // For the job key, the emitting job's ancestors are walked past ScopedJob
                // instances until the collector's job or a non-scoped job is reached; for example,
                // a ScopedJob whose parent is collectJob resolves to collectJob and passes.
                if (key == CoroutineKeys.JOB) {
                    CoroutineJob collectJob = (CoroutineJob) collectElement;
                    CoroutineJob emissionJob = null;
                    CoroutineJob job = (CoroutineJob) element;
                    while (job != null) {
                        if (job == collectJob || !(job instanceof ScopedJob)) {
                            emissionJob = job;
                            break;
                        }
                        // Skip scoped coroutines and continue with their parent job
                        ParentHandle handle = (ParentHandle) UnsafeAccess.UNSAFE.getObjectVolatile(job, CoroutineJob.PARENT_HANDLE_OFFSET);
                        if (handle != null) {
                            job = handle.getParent();
                            continue;
                        }
                        job = null;
                    }
                    if (emissionJob != collectJob) {
                        throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                                + emissionJob + ", expected child of " + collectJob
                                + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                    }
                    // The job only counts when the collector has one, so a match where both jobs
                    // are null adds nothing.
                    if (collectJob != null) {
                        count++;
                    }
                } else if (element != collectElement) {
                    // A mismatch pins the count at Integer.MIN_VALUE, far enough below zero that
                    // later increments over a context of ordinary size stay negative.
                    count = Integer.MIN_VALUE;
                } else {
                    count++;
                }
                return count;
            }
            case 2: {
                char[] chars = (char[]) this.target;
                CharSequence sequence = (CharSequence) first;
                int startIndex = (Integer) second;
                int index = StringUtils.indexOfAny(sequence, chars, startIndex, false);
                if (index >= 0) {
                    // Pairs the found index with 1, the length of a single char; a negative index
                    // from indexOfAny yields null.
                    return new FileTypeEntry(Integer.valueOf(index), Integer.valueOf(1));
                }
                return null;
            }
            default:
                return VideoPlayerPlugin.a((FlutterInjector) this.target, (String) first, (String) second);
        }
    }
}
