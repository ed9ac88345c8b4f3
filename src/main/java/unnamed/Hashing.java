package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

/** Number and stream helpers of the PDF and media tasks; both hand on to Kotlin's standard library. */
public abstract class Hashing {

    /** Keeps value within min..max. */
    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** Copies the whole input to the output and returns the number of bytes copied. */
    public static long copyTo(InputStream input, OutputStream output, int bufferSize) throws IOException {
        return ByteStreamsKt.copyTo(input, output, bufferSize);
    }
}
