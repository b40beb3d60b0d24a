package app.prefs;

public abstract class Base64Encoder {
  /**
   * Encode the supplied data and return the encoded Base64 string.
   *
   * @param data The bytes.
   *
   * @return The Base64-encoded data as a String
   */
  public static String encodeBase64(byte[] data) {
    // The output is 4 * ceil(n / 3) characters with no line breaks, so empty input gives "". For
    // example, 64 bytes make 21 full groups plus 1 left over, giving 88 characters.
    int byteGroups = data.length / 3;
    int leftOver = data.length % 3;

    StringBuffer base64 = new StringBuffer();

    // convert each 3-byte group into 4 base64 (6 bit) characters
    for (int i = 0; i < byteGroups * 3; i += 3) {
      base64.append(encodeBlock(data, i));
    }

    // encoder the leftover bytes (if there are any)
    if (leftOver == 1) {
      // Passing the start of the tail makes encodeBlock see only 1 or 2 remaining bytes and pad
      // with "=".
      base64.append(encodeBlock(data, data.length - 1));
    } else if (leftOver == 2) {
      base64.append(encodeBlock(data, data.length - 2));
    }

    return base64.toString();
  }

  /**
   * Encode an individual 3-byte block into 4 base64 characters.
   *
   * @param threeBytes The source bytes.
   *
   * @return The 4 encoded base64 characters.
   */
  public static char[] encodeBlock(byte[] threeBytes, int block) {
    // at the end of the array there might not be
    // three bytes
    int bytesInBlock = 1 + (threeBytes.length - block - 1 < 2 ? threeBytes.length - block - 1
        : 2);
    int block24 = 0;

    // encode each byte starting from the most significant down
    // handles values less than 3 bytes at the same time
    for (int index = 0; index < bytesInBlock; index++) {
      int offset = 8 * (2 - index);
      // Maps signed bytes to 0..255, for example -1 becomes 255, before shifting into the 24-bit
      // group.
      int toShift = (threeBytes[block + index] < 0 ? 256 + threeBytes[block + index] : threeBytes[block + index]) << offset;
      block24 += toShift;
    }

    char[] base64Block = new char[4];

    for (int i = 0; i < 4; i++) {
      // Takes 6 bits per character from the high end. For bytes 0x4D 0x61, block24 is 0x4D6100 and
      // the output is "TWE=".
      base64Block[i] = toBase64Char(block24 >>> (3 - i) * 6 & 63);
    }

    if (bytesInBlock < 2) {
      base64Block[2] = '=';
    }
    if (bytesInBlock < 3) {
      base64Block[3] = '=';
    }

    return base64Block;
  }

  /**
   * Convert the integer 6-bit value to it's equivalent base 64 character.
   *
   * @param val 6-bit value to convert to base 64.
   *
   * @return Encoded character.
   */
  public static char toBase64Char(int val) {
    if (val >= 0 && val <= 25) {
      return (char) ('A' + val);
    } else if (val >= 26 && val <= 51) {
      return (char) ('a' + (val - 26));
    } else if (val >= 52 && val <= 61) {
      return (char) ('0' + (val - 52));
    } else if (val == 62) {
      return '+';
    } else if (val == 63) {
      return '/';
    } else {
      // Unreachable from encodeBlock, because the value is masked to 0..63.
      return '?';
    }
  }
}
