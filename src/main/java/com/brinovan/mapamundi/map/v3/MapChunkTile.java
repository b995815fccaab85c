/*
 * Stores one 16×16 tile of map samples: a packed RGB565 color and a height per cell, plus a
 * 256-bit mask of explored cells, all indexed as z * 16 + x. Writers set or clear cells and report
 * whether anything changed. Readers fall back to a default for unexplored cells. The tile also
 * carries a revision counter and serializes to a versioned big-endian payload compressed with
 * Deflate. Decoding accepts both the older payload without heights and the current one.
 */
package com.brinovan.mapamundi.map.v3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tile logico de 16x16 bloques con colores RGB565, alturas y mascara de exploracion.
 */
public final class MapChunkTile {

    public static final int SIDE = 16;
    public static final int PIXEL_COUNT = SIDE * SIDE;
    /**
     * 256 cells at one bit each fill 4 longs.
     */
    public static final int MASK_LONG_COUNT = PIXEL_COUNT / Long.SIZE;

    private static final int PAYLOAD_VERSION = 2;
    /**
     * Version 1 payload size is two ints (version and revision), 4 mask longs and 256 color
     * shorts: 8 + 32 + 512 = 552 bytes.
     */
    private static final int LEGACY_RAW_BYTES = Integer.BYTES * 2
            + MASK_LONG_COUNT * Long.BYTES
            + PIXEL_COUNT * Short.BYTES;
    /**
     * The current payload adds 256 height shorts, giving 552 + 512 = 1064 bytes. This is used as
     * the buffer size hint when encoding and decoding.
     */
    private static final int RAW_BYTES = LEGACY_RAW_BYTES + PIXEL_COUNT * Short.BYTES;

    /**
     * Parallel arrays indexed z * 16 + x. A cell's color and height only count when its mask bit
     * is set.
     */
    private final short[] colors = new short[PIXEL_COUNT];
    private final long[] exploredMask = new long[MASK_LONG_COUNT];
    private final short[] heights = new short[PIXEL_COUNT];
    private int revision;

    public MapChunkTile() {
    }

    /**
     * Copies the given arrays into this tile's own arrays, so copy() and decodeRaw produce tiles
     * that share no state with their source.
     */
    private MapChunkTile(short[] colors, long[] exploredMask, short[] heights, int revision) {
        System.arraycopy(colors, 0, this.colors, 0, PIXEL_COUNT);
        System.arraycopy(exploredMask, 0, this.exploredMask, 0, MASK_LONG_COUNT);
        System.arraycopy(heights, 0, this.heights, 0, PIXEL_COUNT);
        this.revision = revision;
    }

    public int getRevision() {
        return this.revision;
    }

    public void setRevision(int revision) {
        // Negative revisions are stored as 0.
        this.revision = Math.max(0, revision);
    }

    public void bumpRevision() {
        // At Integer.MAX_VALUE the counter wraps to 1 instead of overflowing to a negative value,
        // so revisions stay positive after the first bump.
        this.revision = this.revision == Integer.MAX_VALUE ? 1 : this.revision + 1;
    }

    public boolean isExplored(int localX, int localZ) {
        return isExploredIndex(index(localX, localZ));
    }

    public int getArgbOrDefault(int localX, int localZ, int defaultArgb) {
        int index = index(localX, localZ);
        if (!isExploredIndex(index)) {
            return defaultArgb;
        }

        // Explored cells are expanded back to opaque ARGB, so the alpha of the original sample is
        // lost.
        return MapColorCodec.rgb565ToArgb(this.colors[index]);
    }

    public int getHeightOrDefault(int localX, int localZ, int defaultHeight) {
        int index = index(localX, localZ);
        return isExploredIndex(index) ? this.heights[index] : defaultHeight;
    }

    /**
     * Unlike the OrDefault getters, this and getHeight return the stored value whatever the mask
     * says.
     */
    public short getRgb565(int localX, int localZ) {
        return this.colors[index(localX, localZ)];
    }

    public short getHeight(int localX, int localZ) {
        return this.heights[index(localX, localZ)];
    }

    /**
     * Always writes height 0.
     */
    public boolean setArgb(int localX, int localZ, int argb) {
        return setSample(localX, localZ, argb, (short) 0);
    }

    public boolean setSample(int localX, int localZ, int argb, short surfaceHeight) {
        int index = index(localX, localZ);
        short packed = MapColorCodec.argbToRgb565(argb);
        boolean alreadyExplored = isExploredIndex(index);
        // An explored cell whose packed color and height already match is left alone and reports
        // false. Because the comparison happens after packing, ARGB values that differ only in
        // dropped low bits or alpha also count as unchanged.
        if (alreadyExplored && this.colors[index] == packed && this.heights[index] == surfaceHeight) {
            return false;
        }

        this.colors[index] = packed;
        this.heights[index] = surfaceHeight;
        setExploredIndex(index);
        return true;
    }

    /**
     * Borra la muestra y la marca como no explorada. Devuelve false si ya no estaba explorada.
     */
    public boolean clearSample(int localX, int localZ) {
        int index = index(localX, localZ);
        if (!isExploredIndex(index)) {
            return false;
        }
        this.colors[index] = 0;
        this.heights[index] = 0;
        // To find a cell's word and bit: index 200 sits in word 200 >>> 6 = 3, at bit 200 & 63 =
        // 8.
        int maskIndex = index >>> 6;
        long bit = 1L << (index & 63);
        this.exploredMask[maskIndex] &= ~bit;
        return true;
    }

    public void setRgb565(int localX, int localZ, short packed, boolean explored) {
        setRgb565(localX, localZ, packed, (short) 0, explored);
    }

    /**
     * Unlike setSample, this overwrites without a change check. It can also clear the explored bit
     * while still keeping the given color and height in the arrays.
     */
    public void setRgb565(int localX, int localZ, short packed, short surfaceHeight, boolean explored) {
        int index = index(localX, localZ);
        this.colors[index] = packed;
        this.heights[index] = surfaceHeight;

        int maskIndex = index >>> 6;
        long bit = 1L << (index & 63);
        if (explored) {
            this.exploredMask[maskIndex] |= bit;
        } else {
            this.exploredMask[maskIndex] &= ~bit;
        }
    }

    /**
     * Counts explored cells by summing the set bits across the four mask words.
     */
    public int getExploredCount() {
        int count = 0;
        for (long word : this.exploredMask) {
            count += Long.bitCount(word);
        }
        return count;
    }

    public MapChunkTile copy() {
        return new MapChunkTile(this.colors, this.exploredMask, this.heights, this.revision);
    }

    public byte[] encodeCompressed() throws IOException {
        byte[] raw = encodeRaw();
        // Uses the fastest compression level.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();

            ByteArrayOutputStream output = new ByteArrayOutputStream(raw.length / 2);
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                int written = deflater.deflate(buffer);
                // If deflate writes nothing while asking for input, the stream cannot progress, so
                // the loop stops instead of spinning.
                if (written <= 0 && deflater.needsInput()) {
                    break;
                }
                output.write(buffer, 0, written);
            }
            return output.toByteArray();
        } finally {
            // end() releases the native zlib resources, which would otherwise wait for garbage
            // collection.
            deflater.end();
        }
    }

    public static MapChunkTile decodeCompressed(byte[] compressed) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            ByteArrayOutputStream output = new ByteArrayOutputStream(RAW_BYTES);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int decoded;
                try {
                    decoded = inflater.inflate(buffer);
                } catch (DataFormatException exception) {
                    throw new IOException("Tile Mapamundi V3 corrupto", exception);
                }

                if (decoded > 0) {
                    output.write(buffer, 0, decoded);
                    continue;
                }

                // Zero output together with a dictionary request or empty input means the data is
                // truncated or needs a preset dictionary. The loop exits, and whatever was
                // inflated goes to the length check.
                if (inflater.needsDictionary() || inflater.needsInput()) {
                    break;
                }
            }

            byte[] raw = output.toByteArray();
            // Only the version 1 size is required here. A version 2 payload shorter than 1064
            // bytes fails later in decodeRaw, when readShort reaches the end of the data with an
            // EOFException.
            if (raw.length < LEGACY_RAW_BYTES) {
                throw new IOException("Longitud de tile V3 inválida: " + raw.length);
            }
            return decodeRaw(raw);
        } finally {
            inflater.end();
        }
    }

    private byte[] encodeRaw() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(RAW_BYTES);
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            // Big-endian layout: version, revision, 4 mask longs, 256 colors, 256 heights.
            // decodeRaw reads in the same order.
            output.writeInt(PAYLOAD_VERSION);
            output.writeInt(this.revision);
            for (long word : this.exploredMask) {
                output.writeLong(word);
            }
            for (short color : this.colors) {
                output.writeShort(color & 0xffff);
            }
            for (short height : this.heights) {
                output.writeShort(height);
            }
        }
        return bytes.toByteArray();
    }

    private static MapChunkTile decodeRaw(byte[] raw) throws IOException {
        short[] colors = new short[PIXEL_COUNT];
        long[] mask = new long[MASK_LONG_COUNT];
        short[] heights = new short[PIXEL_COUNT];
        int revision;

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(raw))) {
            int version = input.readInt();
            // Version 1 payloads carry no heights, so those tiles decode with every height 0.
            if (version != 1 && version != PAYLOAD_VERSION) {
                throw new IOException("Versión de tile V3 no compatible: " + version);
            }

            revision = input.readInt();
            for (int index = 0; index < mask.length; index++) {
                mask[index] = input.readLong();
            }
            for (int index = 0; index < colors.length; index++) {
                colors[index] = input.readShort();
            }

            if (version >= PAYLOAD_VERSION) {
                for (int index = 0; index < heights.length; index++) {
                    heights[index] = input.readShort();
                }
            }
        }

        return new MapChunkTile(colors, mask, heights, revision);
    }

    public short[] copyColors() {
        return Arrays.copyOf(this.colors, this.colors.length);
    }

    public short[] copyHeights() {
        return Arrays.copyOf(this.heights, this.heights.length);
    }

    /**
     * Unpacks the mask into one flag per cell in z * 16 + x order, the boolean form that
     * averageRgb565 takes for its known array.
     */
    public boolean[] copyExploredFlags() {
        boolean[] flags = new boolean[PIXEL_COUNT];
        for (int index = 0; index < PIXEL_COUNT; index++) {
            flags[index] = isExploredIndex(index);
        }
        return flags;
    }

    private boolean isExploredIndex(int index) {
        int maskIndex = index >>> 6;
        long bit = 1L << (index & 63);
        return (this.exploredMask[maskIndex] & bit) != 0L;
    }

    private void setExploredIndex(int index) {
        int maskIndex = index >>> 6;
        this.exploredMask[maskIndex] |= 1L << (index & 63);
    }

    /**
     * Coordinates outside 0..15 throw instead of wrapping into a neighboring row.
     */
    private static int index(int localX, int localZ) {
        if (localX < 0 || localX >= SIDE || localZ < 0 || localZ >= SIDE) {
            throw new IllegalArgumentException("Coordenada local fuera del chunk: " + localX + ", " + localZ);
        }
        return localZ * SIDE + localX;
    }
}
