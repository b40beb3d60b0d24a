package app.random;

import app.lang.NullChecks;

import java.util.Random;

/**
 * Supplies the platform Random by reading it from a Storage holder, null-checking it and casting
 * it.
 */
public final class PlatformRandom extends PlatformRandomBase {
    public final Storage storage = new Storage();

    @Override
    public Random getRandom() {
        Object random = this.storage.get();
        NullChecks.checkExpressionValue(random, "implStorage.get()");
        return (Random)random;
    }
}
