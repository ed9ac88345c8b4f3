// Stand-in for Firebase's com.google.firebase.encoders.ObjectEncoder (the R8-renamed members the files
// call are not in the served firebase-encoders): encodes one value into an ObjectEncoderContext.
package com.google.firebase.encoders;

public interface ObjectEncoder {
    void encode(Object value, Object context);
}
