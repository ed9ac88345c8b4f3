/*
 * ObjectEncoder that picks between a JSON-side and a protobuf-side static encode step, using the
 * kind fixed at construction.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class DualEncoder implements ObjectEncoder {
    public final int kind;

    public DualEncoder(int kind) {
        this.kind = kind;
    }

    /**
     * Casts context to ObjectEncoderContext, so callers must pass one.
     */
    @Override
    public final void encode(Object value, Object context) {
        switch (this.kind) {
            case 0:
                JsonDataEncoderBuilder.b(value, (ObjectEncoderContext) context);
                return;
            // Every kind other than 0 takes this branch.
            default:
                ProtobufEncoder.Builder.a(value, (ObjectEncoderContext) context);
                return;
        }
    }
}
