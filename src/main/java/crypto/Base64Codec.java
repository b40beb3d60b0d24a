/*
 * Converts bytes to standard Base64 text and back, XORing every byte with an int key on the way.
 * encodeXor XORs each byte, then packs three bytes into four six-bit characters. decodeXor unpacks
 * four characters into three bytes and XORs with the same key, so a round trip needs one key for
 * both steps. sextetToChar and charToSextet map between six-bit values and the alphabet, and
 * encode and decode only forward to the Xor methods.
 */
package crypto;

public class Base64Codec {

    public final int groupSize = 3;
    public final char padChar = '=';

    public final byte[] decodeXor(String str, int key) {
        int padLen = 0;
        int i = str.length() - 1;
        int byteIndex;
        // The input must be non-empty and its length a multiple of four; trailing '=' are counted
        // so the output drops the bytes they stand for.
        while (str.charAt(i) == padChar) {
            padLen++;
            i--;
        }
        // Every four characters carry three bytes, so "QQ==" gives 4*6/8 - 2 = 1 byte.
        byte[] bytes = new byte[(((str.length() * 6) / 8) - padLen)];
        int groupStart = 0;
        for (int charIndex = 0; charIndex < str.length(); charIndex += 4) {
            int group = (charToSextet(str.charAt(charIndex)) << 18) + (charToSextet(str.charAt(charIndex + 1)) << 12) + (charToSextet(str.charAt(charIndex + 2)) << 6) + charToSextet(str.charAt(charIndex + 3));
            for (i = 0; i < groupSize; i++) {
                byteIndex = groupStart + i;
                // Skips the bytes of the last group that exist only because of padding.
                if (byteIndex >= bytes.length) {
                    break;
                }
                bytes[byteIndex] = (byte) (((group >> (8 * (2 - i))) & 255) ^ key);
            }
            groupStart += groupSize;
        }
        return bytes;
    }

    public final char sextetToChar(int i) {
        if (i >= 0 && i <= 25) {
            return (char) (i + 65);
        }
        if (i >= 26 && i <= 51) {
            return (char) (i + 71);
        }
        if (i < 52 || i > 61) {
            return i == 62 ? '+' : i == 63 ? '/' : '?';
        }
        // Values 52 to 61 become '0' to '9', because '0' is character 48.
        return (char) (i - 4);
    }

    public byte[] decode(String str, int key) {
        return decodeXor(str, key);
    }

    public final String encodeXor(byte[] inArr, int key) {
        int charIndex;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < inArr.length; i += groupSize) {
            // len is the index of the last byte in this group: 2 for a full group, or 0 or 1 for a
            // final one or two bytes.
            int len = (inArr.length - i) - 1;
            int n, byteIndex;
            if (len >= 2) {
                len = 2;
            }
            n = 0;
            for (byteIndex = 0; byteIndex <= len; byteIndex++) {
                // XOR happens at byte width, and 256 is added back to a negative result so that,
                // for example, -1 contributes 255 instead of a sign-extended value.
                int b = (byte) (key ^ inArr[i + byteIndex]);
                if (b < 0) {
                    b += 256;
                }
                n += b << (8 * (2 - byteIndex));
            }
            char[] chars = new char[4];
            for (charIndex = 0; charIndex < 4; charIndex++) {
                chars[charIndex] = sextetToChar((n >>> ((3 - charIndex) * 6)) & 63);
            }
            // A single byte 0x41 with key 0 gives n = 0x410000 and sextets 16, 16, 0, 0, written
            // as "QQ==".
            if (len < 1) {
                chars[2] = padChar;
            }
            if (len < 2) {
                chars[3] = padChar;
            }
            stringBuffer.append(chars);
        }
        return new String(stringBuffer);
    }

    public String encode(byte[] inArr, int key) {
        return encodeXor(inArr, key);
    }

    public final int charToSextet(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 65;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 71;
        }
        if (c >= '0' && c <= '9') {
            return c + 4;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        // '=' decodes as 0 so padded groups still combine; any other character outside the
        // alphabet gives -1.
        return c == '=' ? 0 : -1;
    }
}
