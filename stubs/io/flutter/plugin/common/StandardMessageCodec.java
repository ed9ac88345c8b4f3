// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (Flutter engine not served): a small
// binary codec for null, Boolean, Integer, Long, Double, String, byte[], List and Map, the values a method
// channel carries. Each value is a type byte followed by its data, little-endian, lengths as int32.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTES = 8;
    private static final byte LIST = 12;
    private static final byte MAP = 13;

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    static ByteBuffer wrap(ByteArrayOutputStream out) {
        byte[] bytes = out.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeInt(out, ((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLong(out, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            // Flutter's codec pads to an 8-byte boundary before a double; this stub writes and
            // reads the double's bytes with no padding.
            out.write(DOUBLE);
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            writeInt(out, list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeInt(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Flutter's codec also encodes BigInteger and int, long, float and double arrays; this
            // stub throws here for them.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    Object readValue(ByteBuffer in) {
        if (!in.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(in);
            case LIST: {
                int size = in.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = in.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(in);
                    map.put(key, readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        writeInt(out, (int) value);
        writeInt(out, (int) (value >>> 32));
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        // Lengths and list or map sizes are always four bytes here; Flutter's codec writes a size
        // under 254 as one byte and larger ones after a 254 or 255 marker.
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}
