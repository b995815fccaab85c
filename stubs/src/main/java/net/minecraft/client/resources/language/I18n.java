// Stand-in for the game's I18n: translates a key with arguments through the loaded language (unknown keys show as is).
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
