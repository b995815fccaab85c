/*
 * Holds a 128 by 128 pixel summary of one 32 by 32 chunk region: a packed 16-bit colour, a height
 * and an explored bit per pixel, plus a revision counter. Chunk tiles are folded in through
 * updateFromChunk, which averages 4 by 4 samples into each pixel and bumps the revision only when
 * something changed. mergeMissingFrom and setArgbPixel write pixels directly. The getters return
 * the caller's default for unexplored pixels. encodeCompressed and decodeCompressed turn the state
 * into a deflated big-endian payload, and decoding also accepts the older version 1 layout that
 * has no heights.
 */
package com.brinovan.mapamundi.map.v3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Resumen de 128x128 píxeles sobre 32x32 chunks Minecraft. Cada píxel cubre 4x4 bloques. */
public final class MapRegionOverview {
  public static final int REGION_CHUNKS = 32;
  public static final int BLOCKS_PER_PIXEL = 4;
  /**
   * 128 pixels per side: 32 chunks times 16 blocks is 512 blocks, divided by 4 blocks per pixel.
   */
  public static final int SIDE = REGION_CHUNKS * 16 / BLOCKS_PER_PIXEL;
  public static final int PIXEL_COUNT = SIDE * SIDE;
  /**
   * 16384 pixels need 256 longs of one explored bit each; the division is exact because 16384 is a
   * multiple of 64.
   */
  public static final int MASK_LONG_COUNT = PIXEL_COUNT / Long.SIZE;
  private static final int PAYLOAD_VERSION = 2;
  /**
   * Size of a version 1 payload: two ints, the 256 mask words and one short colour per pixel, 4 +
   * 4 + 2048 + 32768 = 34824 bytes.
   */
  private static final int LEGACY_RAW_BYTES =
      Integer.BYTES + Integer.BYTES + (MASK_LONG_COUNT * Long.BYTES) + (PIXEL_COUNT * Short.BYTES);
  /**
   * A version 2 payload adds one short height per pixel, 34824 + 32768 = 67592 bytes.
   */
  private static final int RAW_BYTES = LEGACY_RAW_BYTES + (PIXEL_COUNT * Short.BYTES);

  private final short[] colors = new short[PIXEL_COUNT];
  /**
   * Bit (index & 63) of word (index >>> 6) records whether a pixel holds data; the getters and
   * mergeMissingFrom ignore the colour and height of pixels whose bit is clear.
   */
  private final long[] exploredMask = new long[MASK_LONG_COUNT];
  private final short[] heights = new short[PIXEL_COUNT];
  /**
   * setRevision and bumpRevision never make it negative; a decoded payload keeps whatever value it
   * carries.
   */
  private int revision;

  public MapRegionOverview() {}

  /**
   * Copies the first PIXEL_COUNT and MASK_LONG_COUNT entries, so the instance never shares arrays
   * with the caller; shorter arrays make arraycopy throw.
   */
  private MapRegionOverview(short[] colors, long[] exploredMask, short[] heights, int revision) {
    System.arraycopy(colors, 0, this.colors, 0, PIXEL_COUNT);
    System.arraycopy(exploredMask, 0, this.exploredMask, 0, MASK_LONG_COUNT);
    System.arraycopy(heights, 0, this.heights, 0, PIXEL_COUNT);
    this.revision = revision;
  }

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    // Negative inputs are clamped to 0, e.g. -5 becomes 0.
    this.revision = Math.max(0, revision);
  }

  public void bumpRevision() {
    // At Integer.MAX_VALUE the counter wraps to 1 instead of overflowing to a negative value, so a
    // bumped revision is always positive.
    revision = revision == Integer.MAX_VALUE ? 1 : revision + 1;
  }

  public boolean isExplored(int pixelX, int pixelZ) {
    return isExploredIndex(index(pixelX, pixelZ));
  }

  public int getArgbOrDefault(int pixelX, int pixelZ, int defaultArgb) {
    final int index = index(pixelX, pixelZ);
    // Unexplored pixels report the caller's default rather than the stale stored colour.
    if (!isExploredIndex(index)) return defaultArgb;
    return MapColorCodec.rgb565ToArgb(colors[index]);
  }

  public int getHeightOrDefault(int pixelX, int pixelZ, int defaultHeight) {
    final int index = index(pixelX, pixelZ);
    return isExploredIndex(index) ? heights[index] : defaultHeight;
  }

  public boolean setArgbPixel(int pixelX, int pixelZ, int argbColor, boolean overwrite) {
    final int targetIndex = index(pixelX, pixelZ);
    final boolean known = isExploredIndex(targetIndex);
    // An explored pixel is kept unless overwrite is set; this method never bumps the revision,
    // even when it changes a pixel.
    if (known && !overwrite) return false;

    final short packed = MapColorCodec.argbToRgb565(argbColor);
    // Rewriting an identical colour counts as no change, which also leaves the stored height
    // intact.
    if (known && colors[targetIndex] == packed) return false;
    colors[targetIndex] = packed;
    // A colour set here carries no height information, so the height resets to 0.
    heights[targetIndex] = 0;
    setExploredIndex(targetIndex, true);
    return true;
  }

  public boolean mergeMissingFrom(MapRegionOverview legacy) {
    boolean changed = false;
    for (int index = 0; index < PIXEL_COUNT; index++) {
      // Only fills pixels that are unexplored here and explored in the other overview; existing
      // data always wins, so a second identical merge changes nothing.
      if (isExploredIndex(index) || !legacy.isExploredIndex(index)) continue;
      colors[index] = legacy.colors[index];
      heights[index] = legacy.heights[index];
      setExploredIndex(index, true);
      changed = true;
    }
    // One bump for the whole merge, not one per pixel.
    if (changed) bumpRevision();
    return changed;
  }

  public boolean updateFromChunk(int localChunkX, int localChunkZ, MapChunkTile tile) {
    if (localChunkX < 0
        || localChunkX >= REGION_CHUNKS
        || localChunkZ < 0
        || localChunkZ >= REGION_CHUNKS) {
      throw new IllegalArgumentException("Chunk local fuera de región");
    }

    boolean changed = false;
    // Each chunk covers 16 / 4 = 4 pixels per side; chunk (3, 5) starts at pixel (12, 20).
    final int targetBaseX = localChunkX * 16 / BLOCKS_PER_PIXEL;
    final int targetBaseZ = localChunkZ * 16 / BLOCKS_PER_PIXEL;
    // Whole-tile copies are read once; the loops below index them row-major with MapChunkTile.SIDE
    // as the row length.
    final short[] sourceColors = tile.copyColors();
    final short[] sourceHeights = tile.copyHeights();
    final boolean[] sourceKnown = tile.copyExploredFlags();

    for (int overviewZ = 0; overviewZ < BLOCKS_PER_PIXEL; overviewZ++) {
      for (int overviewX = 0; overviewX < BLOCKS_PER_PIXEL; overviewX++) {
        // Each target pixel averages a 4 by 4 block of tile samples starting at (overviewX * 4,
        // overviewZ * 4).
        final int sourceX = overviewX * BLOCKS_PER_PIXEL;
        final int sourceZ = overviewZ * BLOCKS_PER_PIXEL;
        final short averageColor =
            MapColorCodec.averageRgb565(
                sourceColors,
                sourceKnown,
                sourceZ * MapChunkTile.SIDE + sourceX,
                MapChunkTile.SIDE,
                BLOCKS_PER_PIXEL,
                BLOCKS_PER_PIXEL);

        boolean anyKnown = false;
        int heightSum = 0;
        int heightCount = 0;
        for (int z = 0; z < BLOCKS_PER_PIXEL; z++) {
          final int row = (sourceZ + z) * MapChunkTile.SIDE + sourceX;
          for (int x = 0; x < BLOCKS_PER_PIXEL; x++) {
            final int sourceIndex = row + x;
            // Only known samples count toward the height average and toward marking the pixel
            // explored.
            if (!sourceKnown[sourceIndex]) continue;
            anyKnown = true;
            heightSum += sourceHeights[sourceIndex];
            heightCount++;
          }
        }

        // Rounded mean of known heights, e.g. 64 and 65 give 64.5, which rounds to 65; with no
        // known samples the height is 0. The int sum cannot overflow, since it adds at most 16
        // shorts.
        final short averageHeight =
            heightCount == 0 ? 0 : (short) Math.round((double) heightSum / heightCount);
        final int targetX = targetBaseX + overviewX;
        final int targetZ = targetBaseZ + overviewZ;
        final int targetIndex = index(targetX, targetZ);
        final boolean previousKnown = isExploredIndex(targetIndex);
        // A write happens when the explored state flips, or when an explored pixel's colour or
        // height differs; a pixel that stays unexplored is left untouched, and losing all known
        // samples clears the explored bit.
        if (previousKnown != anyKnown
            || anyKnown && (colors[targetIndex] != averageColor || heights[targetIndex] != averageHeight)) {
          colors[targetIndex] = averageColor;
          heights[targetIndex] = averageHeight;
          setExploredIndex(targetIndex, anyKnown);
          changed = true;
        }
      }
    }

    // Bumped once per chunk update, only when some pixel changed.
    if (changed) bumpRevision();
    return changed;
  }

  public MapRegionOverview copy() {
    // Deep copy, because the private constructor copies all three arrays.
    return new MapRegionOverview(colors, exploredMask, heights, revision);
  }

  public byte[] encodeCompressed() throws IOException {
    final byte[] raw = encodeRaw();
    // BEST_SPEED favours encoding time over size; finish is called before the loop so deflate runs
    // until the stream ends.
    final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    try {
      deflater.setInput(raw);
      deflater.finish();
      // raw.length / 3 is only an initial capacity guess; the stream grows as needed.
      final ByteArrayOutputStream output = new ByteArrayOutputStream(raw.length / 3);
      final byte[] buffer = new byte[2048];
      while (!deflater.finished()) {
        final int written = deflater.deflate(buffer);
        // Stops the loop from spinning forever if deflate produces nothing while still wanting
        // input.
        if (written <= 0 && deflater.needsInput()) break;
        output.write(buffer, 0, written);
      }
      return output.toByteArray();
    } finally {
      deflater.end();
    }
  }

  public static MapRegionOverview decodeCompressed(byte[] compressed) throws IOException {
    final Inflater inflater = new Inflater();
    try {
      inflater.setInput(compressed);
      // Sized for a full version 2 payload, so the common case needs no regrowth.
      final ByteArrayOutputStream output = new ByteArrayOutputStream(RAW_BYTES);
      final byte[] buffer = new byte[2048];
      while (!inflater.finished()) {
        final int read;
        try {
          read = inflater.inflate(buffer);
        } catch (DataFormatException exception) {
          throw new IOException("Vista regional Mapamundi V3 corrupta", exception);
        }
        if (read > 0) {
          output.write(buffer, 0, read);
        } else if (inflater.needsDictionary() || inflater.needsInput()) {
          break;
        }
      }
      final byte[] raw = output.toByteArray();
      // Anything shorter than a version 1 payload is rejected; a version 2 header followed by too
      // few bytes for its heights fails in decodeRaw with an EOFException.
      if (raw.length < LEGACY_RAW_BYTES) {
        throw new IOException("Longitud de vista regional inválida: " + raw.length);
      }
      return decodeRaw(raw);
    } finally {
      inflater.end();
    }
  }

  private byte[] encodeRaw() throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream(RAW_BYTES);
    try (DataOutputStream output = new DataOutputStream(bytes)) {
      // Layout: version, revision, mask words, colours, heights, all big-endian as
      // DataOutputStream writes them.
      output.writeInt(PAYLOAD_VERSION);
      output.writeInt(revision);
      for (long maskWord : exploredMask) output.writeLong(maskWord);
      // writeShort keeps only the low 16 bits, so the unsigned widening leaves the written bytes
      // unchanged.
      for (short color : colors) output.writeShort(Short.toUnsignedInt(color));
      for (short height : heights) output.writeShort(height);
    }
    return bytes.toByteArray();
  }

  private static MapRegionOverview decodeRaw(byte[] raw) throws IOException {
    final short[] colors = new short[PIXEL_COUNT];
    final long[] mask = new long[MASK_LONG_COUNT];
    final short[] heights = new short[PIXEL_COUNT];
    final int revision;
    try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(raw))) {
      final int version = input.readInt();
      // Only versions 1 and 2 are accepted.
      if (version != 1 && version != PAYLOAD_VERSION) {
        throw new IOException("Versión de vista regional V3 no compatible: " + version);
      }
      revision = input.readInt();
      for (int index = 0; index < mask.length; index++) mask[index] = input.readLong();
      for (int index = 0; index < colors.length; index++) colors[index] = input.readShort();
      // Version 1 payloads carry no heights, so every height stays 0; any bytes after the expected
      // fields are ignored.
      if (version >= PAYLOAD_VERSION) {
        for (int index = 0; index < heights.length; index++) heights[index] = input.readShort();
      }
    }
    return new MapRegionOverview(colors, mask, heights, revision);
  }

  private boolean isExploredIndex(int index) {
    // Index 130 maps to word 2 and bit 2.
    final int word = index >>> 6;
    final long bit = 1L << (index & 63);
    return (exploredMask[word] & bit) != 0L;
  }

  private void setExploredIndex(int index, boolean explored) {
    final int word = index >>> 6;
    final long bit = 1L << (index & 63);
    if (explored) {
      exploredMask[word] |= bit;
    } else {
      exploredMask[word] &= ~bit;
    }
  }

  private static int index(int pixelX, int pixelZ) {
    // Both coordinates must lie in 0..127.
    if (pixelX < 0 || pixelX >= SIDE || pixelZ < 0 || pixelZ >= SIDE) {
      throw new IllegalArgumentException("Píxel fuera de la vista regional: " + pixelX + ", " + pixelZ);
    }
    // Row-major: pixel (5, 2) is index 2 * 128 + 5 = 261.
    return pixelZ * SIDE + pixelX;
  }
}
