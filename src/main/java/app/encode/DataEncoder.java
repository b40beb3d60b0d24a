/*
 * Encodes objects through per-type encoder tables collected by a Builder. Builder.a records an
 * encoder for a class and drops that class from the fallbacks map. build copies both maps and the
 * fallback encoder into a DataEncoder. Each encode call creates a fresh ObjectWriter over the
 * given stream with those tables, so no writer is shared between calls.
 */
package app.encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import u5.c_2;
import u5.e_2;
import u5.f_2;
import v5.a_2;
import v5.b_2;

public class DataEncoder {

    public final Map encoders;
    public final Map fallbacks;
    public final e_2 fallbackEncoder;

    public DataEncoder(final Map encoders, final Map fallbacks, final e_2 fallbackEncoder) {
        this.encoders = encoders;
        this.fallbacks = fallbacks;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void encode(final Object value, final OutputStream out) throws IOException {
        new ObjectWriter(out, encoders, fallbacks, fallbackEncoder).encodeObject(value);
    }

    /**
     * An IOException is swallowed, so a failed encode returns whatever bytes reached the buffer
     * before it, possibly an empty array.
     */
    public byte[] encodeToBytes(final Object value) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            encode(value, buf);
        } catch (IOException ex) {
            // ignored; the bytes written so far are returned
        }
        return buf.toByteArray();
    }

    public static final class Builder implements b_2 {

        // Default fallback: fails for any type without a registered encoder
        public static final e_2 DEFAULT_FALLBACK = Builder::unknownEncoder;

        public final Map encoders = new HashMap<>();
        public final Map fallbacks = new HashMap<>();
        public e_2 fallbackEncoder = DEFAULT_FALLBACK;

        private static void unknownEncoder(final Object ignored, final f_2 ctx) {
            rejectUnknown(ignored, ctx);
        }

        private static void rejectUnknown(final Object unknown, final f_2 ignored) {
            // getCanonicalName returns null for anonymous and local classes, so the message then
            // ends in null.
            throw new c_2("Couldn't find encoder for type " + unknown.getClass().getCanonicalName());
        }

        public DataEncoder build() {
            // The maps are copied, so encoders registered on this builder afterwards do not change
            // an already built DataEncoder.
            return new DataEncoder(new HashMap(encoders), new HashMap(fallbacks), fallbackEncoder);
        }

        public Builder configure(final a_2 configurator) {
            configurator.a(this);
            return this;
        }

        @Override
        public Builder a(final Class type, final e_2 encoder) {
            encoders.put(type, encoder);
            // Removing the class from fallbacks keeps a single registration per type, with the
            // latest call to a taking effect.
            fallbacks.remove(type);

            return this;
        }

    }

}
