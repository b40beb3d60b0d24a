/*
 * Lets one value at a time be written under a name through an ObjectWriter. reset sets the name
 * and flag and rearms the context; c or d then forwards a string or boolean to the writer together
 * with them.
 */
package app.encode;

import java.io.IOException;

import u5.c_2;
import u5.d_2;
import u5.h_2;

public class ValueEncoderContext implements h_2 {

    public final ObjectWriter encoder;
    public boolean valueWritten = false;
    public boolean flag = false;
    public d_2 currentName;

    public ValueEncoderContext(final ObjectWriter encoder) {
        this.encoder = encoder;
    }

    public final void markValueWritten() {
        // A second write before the next reset throws c_2, so each reset allows exactly one value.
        if (valueWritten) {
            throw new c_2("Cannot encode a second value in the ValueEncoderContext");
        }
        valueWritten = true;
    }

    public void reset(final d_2 name, final boolean required) {
        valueWritten = false;
        currentName = name;
        flag = required;
    }

    @Override
    public h_2 c(final String value) throws IOException {
        markValueWritten();
        encoder.writeString(currentName, value, flag);
        return this;
    }

    @Override
    public h_2 d(final boolean value) throws IOException {
        markValueWritten();
        encoder.writeBoolean(currentName, value, flag);
        return this;
    }

}
