package crypto;

public class Base64Codec {

    public final int groupSize = 3;
    public final char padChar = '=';

    public final byte[] decodeXor(String str, int key) {
        int padLen = 0;
        int i = str.length() - 1;
        int n;
        while (str.charAt(i) == padChar) {
            padLen++;
            i--;
        }
        byte[] bArr = new byte[(((str.length() * 6) / 8) - padLen)];
        int b = 0;
        for (int i2 = 0; i2 < str.length(); i2 += 4) {
            int n2 = (charToSextet(str.charAt(i2)) << 18) + (charToSextet(str.charAt(i2 + 1)) << 12) + (charToSextet(str.charAt(i2 + 2)) << 6) + charToSextet(str.charAt(i2 + 3));
            for (i = 0; i < groupSize; i++) {
                n = b + i;
                if (n >= bArr.length) {
                    break;
                }
                bArr[n] = (byte) (((n2 >> (8 * (2 - i))) & 255) ^ key);
            }
            b += groupSize;
        }
        return bArr;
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
        return (char) (i - 4);
    }

    public byte[] decode(String str, int key) {
        return decodeXor(str, key);
    }

    public final String encodeXor(byte[] inArr, int key) {
        int i2;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < inArr.length; i += groupSize) {
            int len = (inArr.length - i) - 1;
            int n, n2;
            if (len >= 2) {
                len = 2;
            }
            n = 0;
            for (n2 = 0; n2 <= len; n2++) {
                int b = (byte) (key ^ (int) inArr[i + n2]);
                if (b < 0) {
                    b += 256;
                }
                n += b << (8 * (2 - n2));
            }
            char[] chars = new char[4];
            for (i2 = 0; i2 < 4; i2++) {
                chars[i2] = sextetToChar((n >>> ((3 - i2) * 6)) & 63);
            }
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
        return c == '=' ? 0 : -1;
    }
}
