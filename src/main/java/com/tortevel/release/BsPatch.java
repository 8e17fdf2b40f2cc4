/*
 * Rebuilds a new file from an old file plus a compressed binary diff that starts at dataOffset
 * inside the diff file. apply checks a fixed header, then opens three separately positioned zlib
 * streams over the control, diff and extra sections. It replays 24-byte control records until the
 * output reaches newSize: each record adds diff bytes onto old bytes at a moving old position,
 * copies extra bytes verbatim, then shifts that position by a signed amount. readFully and Limited
 * keep every read exact and inside its own section.
 */
package com.tortevel.release;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class BsPatch {

  private static final byte[] MAGIC =
      {0x48, 0x50, 0x44, 0x49, 0x46, 0x46, 0x30, 0x31}; // "HPDIFF01"
  /**
   * Header size in bytes: the 8 magic bytes followed by four little-endian longs for newSize,
   * controlLen, diffLen and extraLen.
   */
  private static final int HEADER = 40;
  private static final int CHUNK = 64 * 1024;

  private BsPatch() {}

  static void apply(File oldFile, File diff, long dataOffset, File output) throws IOException {
    long newSize;
    long controlLen;
    long diffLen;
    long extraLen;

    try (FileInputStream in = new FileInputStream(diff)) {
      in.getChannel().position(dataOffset);
      byte[] header = new byte[HEADER];
      readFully(in, header, 0, HEADER);
      for (int i = 0; i < MAGIC.length; i++) {
        if (header[i] != MAGIC[i]) {
          throw new IOException("not a hotpatch diff");
        }
      }
      ByteBuffer buffer = ByteBuffer.wrap(header, MAGIC.length, HEADER - MAGIC.length)
          .order(ByteOrder.LITTLE_ENDIAN);
      newSize = buffer.getLong();
      controlLen = buffer.getLong();
      diffLen = buffer.getLong();
      extraLen = buffer.getLong();
    }

    if (newSize < 0 || controlLen < 0 || diffLen < 0 || extraLen < 0) {
      throw new IOException("corrupt diff header");
    }
    // The three sections lie back to back after the header, and the last must end exactly at the
    // end of the diff file; e.g. dataOffset 0 with lengths 10, 20 and 30 puts the sections at 40,
    // 50 and 70 and requires a 100-byte file.
    long controlOffset = dataOffset + HEADER;
    long diffOffset = controlOffset + controlLen;
    long extraOffset = diffOffset + diffLen;
    if (extraOffset + extraLen != diff.length()) {
      throw new IOException("corrupt diff header");
    }

    try (InputStream control = section(diff, controlOffset, controlLen);
        InputStream diffBytes = section(diff, diffOffset, diffLen);
        InputStream extra = section(diff, extraOffset, extraLen);
        RandomAccessFile oldBytes = new RandomAccessFile(oldFile, "r");
        OutputStream sink = new BufferedOutputStream(new FileOutputStream(output), CHUNK)) {

      long oldLen = oldBytes.length();
      long newPos = 0;
      long oldPos = 0;
      byte[] block = new byte[CHUNK];
      byte[] oldBlock = new byte[CHUNK];
      byte[] ctrl = new byte[24];

      while (newPos < newSize) {
        readFully(control, ctrl, 0, 24);
        ByteBuffer buffer = ByteBuffer.wrap(ctrl).order(ByteOrder.LITTLE_ENDIAN);
        long addLen = buffer.getLong();
        long copyLen = buffer.getLong();
        long seekAdj = buffer.getLong();
        // Each record is three little-endian longs; addLen and copyLen must not be negative and
        // must not run past newSize, while seekAdj may be negative to move back in the old file.
        if (addLen < 0 || copyLen < 0 || addLen > newSize - newPos) {
          throw new IOException("corrupt diff control");
        }

        // 在 oldFile[oldPos] 处的重叠部分加上 diff 字节。
        while (addLen > 0) {
          int n = (int) Math.min(addLen, CHUNK);
          readFully(diffBytes, block, 0, n);
          // Only the part of the window from oldPos to oldPos + n that lies inside the old file is
          // added, and bytes outside it pass through from the diff unchanged; for oldPos -3, n 10
          // and oldLen 100, lo is 0 and hi is 7, so old bytes 0..6 are added to block[3..9], with
          // byte addition wrapping modulo 256.
          long lo = Math.max(oldPos, 0);
          long hi = Math.min(oldPos + n, oldLen);
          if (lo < hi) {
            int count = (int) (hi - lo);
            int bufferOff = (int) (lo - oldPos);
            oldBytes.seek(lo);
            oldBytes.readFully(oldBlock, 0, count);
            for (int i = 0; i < count; i++) {
              block[bufferOff + i] += oldBlock[i];
            }
          }
          sink.write(block, 0, n);
          newPos += n;
          oldPos += n;
          addLen -= n;
        }

        // copy 区：原样搬运 bsdiff 的 extra 数据块。
        if (copyLen > newSize - newPos) {
          throw new IOException("corrupt diff control");
        }
        long remaining = copyLen;
        while (remaining > 0) {
          int n = (int) Math.min(remaining, CHUNK);
          readFully(extra, block, 0, n);
          sink.write(block, 0, n);
          newPos += n;
          remaining -= n;
        }
        // oldPos advances during the add step only, so seekAdj alone decides where the next add
        // starts in the old file.
        oldPos += seekAdj;
      }
      sink.flush();
    }
  }

  // A zlib-compressed stream over one segment of the diff file.
  private static InputStream section(File diff, long offset, long length) throws IOException {
    // Each section gets its own file handle, so the three streams can be read interleaved without
    // sharing a file position.
    FileInputStream in = new FileInputStream(diff);
    try {
      in.getChannel().position(offset);
    } catch (IOException e) {
      in.close();
      throw e;
    }
    // Limited stops the inflater reading into the next section. Closing the returned stream closes
    // the FileInputStream through Limited, and ends the inflater.
    Inflater inflater = new Inflater();
    return new InflaterInputStream(
        new Limited(in, length), inflater, 16 * 1024) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          inflater.end();
        }
      }
    };
  }

  /**
   * Loops because read may return fewer bytes than asked; running out before len bytes raises
   * EOFException, so a truncated section fails instead of yielding short data.
   */
  static void readFully(InputStream in, byte[] buffer, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(buffer, off, len);
      if (n < 0) {
        throw new EOFException("diff ended early");
      }
      off += n;
      len -= n;
    }
  }

  // Caps a stream to length bytes; close() closes the underlying stream.
  private static final class Limited extends InputStream {
    private final InputStream in;
    private long remaining;

    Limited(InputStream in, long remaining) {
      this.in = in;
      this.remaining = remaining;
    }

    @Override
    public int read() throws IOException {
      if (remaining <= 0) {
        return -1;
      }
      int b = in.read();
      if (b >= 0) {
        remaining--;
      }
      return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
      if (remaining <= 0) {
        return -1;
      }
      // The request is capped at remaining so it never reads past the section end; once remaining
      // reaches 0 every read reports end of stream.
      int n = in.read(buffer, off, (int) Math.min(len, remaining));
      if (n > 0) {
        remaining -= n;
      }
      return n;
    }

    @Override
    public void close() throws IOException {
      in.close();
    }
  }
}
