/*
 * Adapts a subclass-supplied java.util.Random to RandomSource, answering each nextIntBelow call
 * with Random.nextInt(bound).
 */
package unnamed;

import java.util.Random;

public abstract class RandomBase extends RandomSource {
    public abstract Random getRandom();

    @Override // unnamed.RandomSource
    public final int nextIntBelow(int bound) {
        return getRandom().nextInt(bound);
    }
}
