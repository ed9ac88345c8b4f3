package unnamed;

/** A read-only view of a byte array, read byte by byte. */
public final class ByteSequence {
    private final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }
}
