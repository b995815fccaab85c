// Stand-in for the game's FriendlyByteBuf: a netty ByteBuf with VarInts, strings, UUIDs, positions and byte arrays.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.core.BlockPos;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    // ---- static helpers over any ByteBuf ----

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            // Too long a VarInt fails here with IllegalStateException, while the game's class
            // throws a plain RuntimeException with the same message.
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static byte[] readByteArray(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        if (length < 0 || length > maxLength || length > buf.readableBytes()) {
            throw new IllegalStateException("Byte array of length " + length + " exceeds the limit " + Math.min(maxLength, buf.readableBytes()));
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public static void writeUtf(ByteBuf buf, String text, int maxLength) {
        // Oversized strings fail here with IllegalArgumentException, and bad received lengths in
        // readUtf with IllegalStateException; the game's class throws netty's EncoderException and
        // DecoderException for these cases.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
        }
        if (length > buf.readableBytes()) {
            throw new IllegalStateException("Not enough bytes for a string of " + length + " bytes");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string is longer than " + maxLength + " characters");
        }
        return text;
    }

    // ---- instance methods ----

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public int readVarInt() {
        return readVarInt(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(this, value);
        return this;
    }

    public long readVarLong() {
        return readVarLong(this);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        writeUtf(this, text, maxLength);
        return this;
    }

    public String readUtf(int maxLength) {
        return readUtf(this, maxLength);
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }
}
