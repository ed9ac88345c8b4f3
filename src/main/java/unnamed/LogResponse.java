/*
 * Value holder for the nextRequestWaitMillis number read from a JSON response. parse walks the
 * top-level object, skips every other field and returns on the first nextRequestWaitMillis. It
 * throws IOException when the object ends without that field, and the reader is closed either way.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;

public final class LogResponse {
    public final long nextRequestWaitMillis;

    public LogResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    public static LogResponse parse(BufferedReader bufferedReader) throws IOException {
        JsonReader jsonReader = new JsonReader(bufferedReader);
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if (jsonReader.nextName().equals("nextRequestWaitMillis")) {
                    // A string value goes through Long.parseLong, so "1500" yields 1500 and
                    // non-numeric text throws NumberFormatException.
                    long waitMillis = jsonReader.peek() == JsonToken.STRING ? Long.parseLong(jsonReader.nextString()) : jsonReader.nextLong();
                    return new LogResponse(waitMillis);
                }
                jsonReader.skipValue();
            }
            throw new IOException("Response is missing nextRequestWaitMillis field.");
        } finally {
            jsonReader.close();
        }
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogResponse) {
            return this.nextRequestWaitMillis == ((LogResponse) obj).nextRequestWaitMillis;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long waitMillis = this.nextRequestWaitMillis;
        // Folds the long's high and low halves into an int and then XORs a constant. Equal wait
        // times give equal hashes, matching equals.
        return ((int) (waitMillis ^ (waitMillis >>> 32))) ^ 1000003;
    }

    @Override // java.lang.Object
    public final String toString() {
        return StringConcat.concatLong(new StringBuilder("LogResponse{nextRequestWaitMillis="), this.nextRequestWaitMillis, "}");
    }
}
