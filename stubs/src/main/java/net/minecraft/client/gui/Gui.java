// Stand-in for the game's Gui: the current screen, the HUD (hidden flag, hotbar, overlay and chat lines) and text output.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Gui {
    /** Where the client prints what the player sees: chat, overlay and screen changes. */
    public static Consumer<String> OUTPUT = System.out::println;

    private static final int OVERLAY_TICKS = 60;
    private static final int CHAT_TICKS = 200;
    private static final int CHAT_LINES = 8;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private Component overlayMessage;
    private int overlayTime;
    private final Deque<ChatLine> chat = new ArrayDeque<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the current screen (removed()) and opens the new one (added(), then init at the GUI size); null closes. */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
            if (screen == newScreen) {
                OUTPUT.accept("[screen] " + describe(newScreen));
            }
        } else if (old != null) {
            OUTPUT.accept("[screen] closed " + describe(old));
        }
    }

    private static String describe(Screen screen) {
        String title = screen.getTitle() == null ? "" : screen.getTitle().getString();
        String name = screen.getClass().getSimpleName().isEmpty() ? screen.getClass().getName() : screen.getClass().getSimpleName();
        return name + (title.isEmpty() ? "" : " \"" + title + "\"");
    }

    public void showOverlay(Component message) {
        overlayMessage = message;
        overlayTime = OVERLAY_TICKS;
        OUTPUT.accept("[overlay] " + message.getString());
    }

    public void chat(Component message) {
        // Only the newest eight lines are held, and tick discards each one after 200 ticks. The
        // game's chat keeps a much longer history that stays readable when chat is opened, and
        // only its on-screen fade takes about that long.
        chat.addFirst(new ChatLine(message.getString(), CHAT_TICKS));
        while (chat.size() > CHAT_LINES) {
            chat.removeLast();
        }
        OUTPUT.accept("[chat] " + message.getString());
    }

    public Component overlayMessage() {
        return overlayTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayTime > 0) {
            overlayTime--;
        }
        chat.forEach(line -> line.ticksLeft--);
        chat.removeIf(line -> line.ticksLeft <= 0);
    }

    /** The plain HUD drawn under the mod's layers: hotbar with the selected slot, overlay message and recent chat. */
    public void extractHud(GuiGraphicsExtractor graphics) {
        LocalPlayer player = minecraft.player;
        if (player == null || hud.isHidden()) {
            return;
        }
        Font font = minecraft.font;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int left = width / 2 - 91;
        int top = height - 22;
        // The hotbar is drawn as plain rectangles here rather than the game's hotbar sprites, and
        // no crosshair, health, hunger or experience bar is drawn.
        graphics.fill(left, top, left + 182, top + 22, 0x80000000);
        int selected = player.getInventory().getSelectedSlot();
        for (int slot = 0; slot < 9; slot++) {
            int x = left + 1 + slot * 20;
            if (slot == selected) {
                graphics.fill(x - 1, top, x + 21, top + 22, 0xFFFFFFFF);
                graphics.fill(x + 1, top + 2, x + 19, top + 20, 0xFF303030);
            }
            ItemStack stack = player.getInventory().getItem(slot);
            graphics.item(stack, x + 2, top + 3);
            graphics.itemDecorations(font, stack, x + 2, top + 3);
        }
        Component overlay = overlayMessage();
        if (overlay != null) {
            int alpha = Math.min(255, overlayTime * 256 / 20);
            graphics.centeredText(font, overlay, width / 2, height - 59, (Math.max(alpha, 8) << 24) | 0xFFFFFF);
        }
        int y = height - 40;
        for (ChatLine line : chat) {
            graphics.fill(2, y - 1, 2 + Math.min(320, font.width(line.text) + 4), y + 8, 0x80000000);
            graphics.text(font, line.text, 4, y, 0xFFFFFFFF, true);
            y -= 9;
        }
    }

    /** Whether the HUD is hidden (the game's hide-GUI toggle). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    private static final class ChatLine {
        final String text;
        int ticksLeft;

        ChatLine(String text, int ticksLeft) {
            this.text = text;
            this.ticksLeft = ticksLeft;
        }
    }
}
