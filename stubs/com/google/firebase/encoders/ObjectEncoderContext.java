// Stand-in for Firebase's com.google.firebase.encoders.ObjectEncoderContext (the R8-renamed members the
// files call are not in the served firebase-encoders): the context an object encoder writes fields into.
package com.google.firebase.encoders;

public interface ObjectEncoderContext {
    ObjectEncoderContext add(String name, Object value);
}
