// Stand-in for the game's MenuScreens: menu type -> screen constructor; opens the screen for a client-side menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.containsKey(type)) {
            throw new IllegalStateException("Duplicate attempt to register a screen for menu type " + type);
        }
        SCREENS.put(type, constructor);
    }

    /** Makes the screen for the client menu and shows it; the local player's containerMenu becomes that menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(MenuType<?> type, AbstractContainerMenu clientMenu, Component title) {
        Minecraft minecraft = Minecraft.getInstance();
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) {
            Minecraft.LOGGER.warn("Failed to create screen for menu type: {}", type);
            return;
        }
        if (minecraft.player == null) {
            return;
        }
        // The game builds the menu here from the type and a container id, but this stub shows a
        // menu that the caller already made.
        Screen screen = constructor.create(clientMenu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = clientMenu;
        minecraft.gui.setScreen(screen);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
