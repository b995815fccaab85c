// Stand-in for the loader's data-load condition: decoded from JSON by its registered codec and tested when data loads.
package net.neoforged.neoforge.common.conditions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What a condition may look at while data loads. */
    interface IContext {
        IContext EMPTY = new IContext() {
        };
    }

    /**
     * True when every condition of the array (or the single object) holds. Each element's "type" picks
     * its codec in the CONDITION_CODECS registry. An unknown type or a decoding error counts as false, with a warning.
     */
    static boolean conditionsMatch(JsonElement conditions, IContext context) {
        if (conditions == null || conditions.isJsonNull()) {
            return true;
        }
        if (conditions.isJsonArray()) {
            for (JsonElement element : conditions.getAsJsonArray()) {
                if (!conditionMatches(element, context)) {
                    return false;
                }
            }
            return true;
        }
        return conditionMatches(conditions, context);
    }

    private static boolean conditionMatches(JsonElement element, IContext context) {
        Logger logger = LoggerFactory.getLogger("ICondition");
        if (!element.isJsonObject() || !element.getAsJsonObject().has("type")) {
            logger.warn("Condition without a type: {}", element);
            return false;
        }
        JsonObject object = element.getAsJsonObject();
        Identifier type = Identifier.tryParse(object.get("type").getAsString());
        if (type == null) {
            logger.warn("Bad condition type: {}", object.get("type"));
            return false;
        }
        Registry<MapCodec<? extends ICondition>> codecs = BuiltInRegistries.byKey(NeoForgeRegistries.Keys.CONDITION_CODECS);
        MapCodec<? extends ICondition> codec = codecs.getValue(type);
        if (codec == null) {
            logger.warn("Unknown condition type {}", type);
            return false;
        }
        DataResult<? extends ICondition> result = codec.decode(JsonOps.INSTANCE, (JsonElement) object);
        if (result.result().isEmpty()) {
            logger.warn("Cannot decode condition {}: {}", object, result.error().orElse("?"));
            return false;
        }
        return result.result().get().test(context);
    }
}
