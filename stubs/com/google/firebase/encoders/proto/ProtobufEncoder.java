// Stand-in for Firebase's com.google.firebase.encoders.proto.ProtobufEncoder (Builder.a() is an R8-named
// synthetic the served library does not have): a is the builder's fallback object encoder, which writes
// the value as a protobuf string field (field 1, length-delimited UTF-8) under "proto".
package com.google.firebase.encoders.proto;

import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class ProtobufEncoder {

    public static final class Builder {

        public static void a(Object value, ObjectEncoderContext context) {
            byte[] text = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((1 << 3) | 2);
            int length = text.length;
            while ((length & ~0x7F) != 0) {
                out.write((length & 0x7F) | 0x80);
                length >>>= 7;
            }
            out.write(length);
            out.write(text, 0, text.length);
            context.add("proto", out.toByteArray());
        }
    }
}
