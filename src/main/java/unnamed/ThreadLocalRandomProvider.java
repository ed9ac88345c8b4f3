/*
 * Supplies the calling thread's ThreadLocalRandom on every call, so each thread draws from its own
 * generator.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomBase {
    @Override // unnamed.RandomBase
    public final Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
