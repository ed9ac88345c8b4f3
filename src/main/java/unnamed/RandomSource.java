package unnamed;

/** A source of random numbers. */
public abstract class RandomSource {
    /** Returns a random int in 0 (inclusive) to bound (exclusive). */
    public abstract int nextIntBelow(int bound);
}
