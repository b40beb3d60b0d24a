/*
 * Defines an abstract integer random source and selects the platform implementation once when the
 * class initializes. DEFAULT forwards each call to that instance.
 */
package app.random;

import app.lang.ConstructorMarker;
import app.platform.Platform;

import java.io.Serializable;

public abstract class RandomBase {

    /**
     * Assigned in the static block that runs after DEFAULT is constructed. This order works
     * because DefaultRandom reads platform on each call, not at construction.
     */
    public static final RandomBase platform;

    public static final RandomBase.DefaultRandom DEFAULT = new RandomBase.DefaultRandom();

    public abstract int nextInt();

    public abstract int nextIntBounded(int until);

    public static final RandomBase getPlatform() {
        return platform;
    }

    static {
        platform = Platform.implementation.defaultRandom();
    }


    public static final class DefaultRandom extends RandomBase implements Serializable {
        public DefaultRandom(ConstructorMarker marker) {
            this();
        }

        public DefaultRandom() {
        }

        @Override
        public int nextInt() {
            return RandomBase.getPlatform().nextInt();
        }

        @Override
        public int nextIntBounded(int until) {
            return RandomBase.getPlatform().nextIntBounded(until);
        }

    }
}
