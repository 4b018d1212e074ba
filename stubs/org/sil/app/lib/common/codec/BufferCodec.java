package org.sil.app.lib.common.codec;

/**
 * Stand-in for the maker's codec library, which decodes stored resources. This stand-in is not a
 * decoder: it leaves the bytes as they are, so only plain (unencoded) gzip resources can be read.
 */
public final class BufferCodec {

  private BufferCodec() {
  }

  public static void decode(byte[] buffer, int length) {
  }
}
