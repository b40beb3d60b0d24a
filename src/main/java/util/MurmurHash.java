/*
 * Hashes len bytes of data starting at start into a 32-bit int. Whole 4-byte little-endian blocks
 * are mixed into the running seed in turn, the last 1 to 3 bytes are mixed once, and then the
 * length and a final shift-multiply cascade spread the bits. start plus len must not exceed the
 * array length.
 */
package util;

public abstract class MurmurHash {

    public static int murmurHash32(byte[] data, int start, int len, int seed) {
        int blocksEnd = (len & ~3) + start;
        for (; start < blocksEnd; start += 4) {
            // The top byte needs no mask because the shift left by 24 pushes its sign-extended
            // bits out of the int.
            int block = (data[start] & 0xff | (data[start + 1] & 0xff) << 8 | (data[start + 2] & 0xff) << 16
                    | data[start + 3] << 24) * -862048943;
            int mixed = seed ^ (block << 15 | block >>> 17) * 461845907;
            seed = (mixed >>> 19 | mixed << 13) * 5 - 430675100;
        }
        // Mix in the remaining 1 to 3 bytes
        int tailLength = len & 3;
        int tail = 0;
        int next;
        // With no leftover bytes, no branch runs and nothing more is mixed.
        if (tailLength != 1) {
            if (tailLength != 2) {
                if (tailLength == 3) {
                    tail = (data[blocksEnd + 2] & 0xff) << 16;
                    tail |= (data[blocksEnd + 1] & 0xff) << 8;
                    next = (data[blocksEnd] & 0xff | tail) * -862048943;
                    seed ^= (next >>> 17 | next << 15) * 461845907;
                }
            } else {
                tail |= (data[blocksEnd + 1] & 0xff) << 8;
                next = (data[blocksEnd] & 0xff | tail) * -862048943;
                seed ^= (next >>> 17 | next << 15) * 461845907;
            }
        } else {
            next = (data[blocksEnd] & 0xff | tail) * -862048943;
            seed ^= (next >>> 17 | next << 15) * 461845907;
        }
        // Final avalanche
        int seed2 = seed ^ len;
        int seed3 = (seed2 ^ (seed2 >>> 16)) * -2048144789;
        int seed4 = (seed3 ^ (seed3 >>> 13)) * -1028477387;
        return seed4 ^ (seed4 >>> 16);
    }
}
