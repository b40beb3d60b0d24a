package app.encode;

import java.io.OutputStream;

/** Output stream that discards its data and only counts the bytes written to it. */
public final class ByteCountingStream extends OutputStream {

  public long count = 0;

  public long getCount() {
    return count;
  }

  @Override
  public void write(int i) {
    // Only the count changes; the bytes themselves are discarded.
    count += 1;
  }

  @Override
  public void write(byte[] b) {
    count += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    // The last test catches int overflow: an off + len that wraps negative would otherwise pass
    // the upper-bound check.
    if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException();
    }
    count += len;
  }
}
