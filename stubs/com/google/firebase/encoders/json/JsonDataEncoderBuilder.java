// Stand-in for Firebase's com.google.firebase.encoders.json.JsonDataEncoderBuilder (b() is an R8-named
// synthetic the served library does not have): b is the builder's fallback object encoder, which writes
// the value's JSON text under "json".
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoderContext;

import org.json.JSONObject;

public final class JsonDataEncoderBuilder {

    public static void b(Object value, ObjectEncoderContext context) {
        context.add("json", JSONObject.wrap(value).toString());
    }
}
