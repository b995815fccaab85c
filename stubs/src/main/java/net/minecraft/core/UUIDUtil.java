// Stand-in for the game's UUIDUtil: UUID codecs (an int array of 4, most significant first).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_ARRAY.comapFlatMap(UUIDUtil::fromIntArray, UUIDUtil::uuidToIntArray);

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    private static DataResult<UUID> fromIntArray(int[] ints) {
        if (ints.length != 4) {
            return DataResult.error(() -> "Could not read UUID: expected 4 ints, found " + ints.length);
        }
        return DataResult.success(uuidFromIntArray(ints));
    }
}
