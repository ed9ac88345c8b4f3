package unnamed;

/** The shared random source: each thread draws from its own ThreadLocalRandom. */
public final class Random {
    public static final RandomSource DEFAULT = new ThreadLocalRandomProvider();

    private Random() {}
}
