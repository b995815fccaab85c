// Stand-in for the game's Minecraft client: player, level, GUI, connection and local server; ticks, input and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.LocalConnection;
import org.slf4j.Logger;

public class Minecraft {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A fixed 480x270 GUI drawn at scale 2, so every frame is 960x540 pixels; the game derives
     * both from the window size and the chosen GUI scale.
     */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    public static final int GUI_SCALE = 2;

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private double mouseX;
    private double mouseY;

    protected Minecraft() {
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        // Built lazily on first call; the game's getInstance only returns the instance its
        // constructor stored.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    // ---- what the mod reads ----

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public int guiWidth() {
        return GUI_WIDTH;
    }

    public int guiHeight() {
        return GUI_HEIGHT;
    }

    // ---- session hooks for the host ----

    /** Joins as the given server-side player: local world (integrated server visible) or, with remote, as a remote client. */
    public void joinWorld(ServerPlayer serverPlayer, IntegratedServer server, boolean remote) {
        this.server = server;
        this.singleplayerServer = remote ? null : server;
        this.serverPlayer = serverPlayer;
        this.level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().dimensionType());
        this.level.setGameTime(serverPlayer.level().getGameTime());
        this.player = new LocalPlayer(this, serverPlayer);
        this.connection = new ClientPacketListener(server, remote);
        this.gameMode = new MultiPlayerGameMode(this);
        gui.setScreen(null);
    }

    public void leaveWorld() {
        gui.setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        connection = null;
        singleplayerServer = null;
        server = null;
        serverPlayer = null;
    }

    /** The server-side player this client plays as (null outside a world). */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /**
     * The client side of a menu opening or closing on the server (hook for ServerPlayer.MENU_SINK): builds the client
     * copy of the menu from the extra data and opens its screen; null closes the container screen.
     */
    public void handleServerMenu(ServerPlayer from, ServerPlayer.OpenedMenu opened) {
        if (player == null || from != serverPlayer) {
            return;
        }
        if (opened == null) {
            if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu = player.inventoryMenu;
                if (gui.screen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
                    gui.setScreen(null);
                }
            }
            return;
        }
        net.minecraft.world.inventory.AbstractContainerMenu serverMenu = opened.menu();
        net.minecraft.network.RegistryFriendlyByteBuf buffer =
                new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(opened.extraData()));
        net.minecraft.world.inventory.AbstractContainerMenu clientMenu =
                serverMenu.getType().create(serverMenu.containerId, player.getInventory(), buffer);
        buffer.release();
        net.minecraft.client.gui.screens.MenuScreens.open(serverMenu.getType(), clientMenu, opened.title());
        player.syncFromServer();
    }

    /** One client tick: deliver packets, copy the player's and level's state, tick the screen, post ClientTickEvent.Post. */
    public void tick() {
        LocalConnection connectionToServer = LocalConnection.current();
        if (connectionToServer != null) {
            connectionToServer.flushToClient();
        }
        if (player != null && serverPlayer != null) {
            syncLevel();
            player.syncFromServer();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void syncLevel() {
        ServerLevel serverLevel = serverPlayer.level();
        if (level == null || !level.dimension().equals(serverLevel.dimension())) {
            level = new ClientLevel(serverLevel.dimension(), serverLevel.dimensionType());
        }
        level.setGameTime(serverLevel.getGameTime());
    }

    // ---- frames ----

    /** Draws one frame: a plain world backdrop, the HUD and the mod's HUD layers, the screen, then tooltips. */
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, GUI_SCALE, textureManager);
        int mx = (int) Math.floor(mouseX);
        int my = (int) Math.floor(mouseY);
        if (level != null && player != null) {
            // Two flat fills replace world rendering: sky down to GUI row 148 (270 * 11 / 20) and
            // ground below it.
            graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT * 11 / 20, 0xFF7FA6E0);
            graphics.fill(0, GUI_HEIGHT * 11 / 20, GUI_WIDTH, GUI_HEIGHT, 0xFF5E8C3A);
            gui.extractHud(graphics);
            for (Map.Entry<Identifier, GuiLayer> layer : List.copyOf(RegisterGuiLayersEvent.layers())) {
                // Every mod layer gets a fixed partial tick of 1 and runs after the whole vanilla
                // HUD, rather than being ordered among the vanilla layers as in the game.
                layer.getValue().extractRenderState(graphics, DeltaTracker.ONE);
            }
        } else {
            graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF101010);
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractFrame(graphics, mx, my, 1.0F);
        }
        graphics.extractDeferredElements();
        graphics.close();
        return image;
    }

    // ---- input (coordinates are GUI coordinates, 0..480 x 0..270) ----

    public double mouseX() {
        return mouseX;
    }

    public double mouseY() {
        return mouseY;
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public boolean mouseClick(int button, double x, double y) {
        return mouseClick(button, x, y, 0);
    }

    /** A button press: posts InputEvent.MouseButton.Pre; unless cancelled, an open screen gets mouseClicked. */
    public boolean mouseClick(int button, double x, double y, int modifiers) {
        moveMouse(x, y);
        InputEvent.MouseButton.Pre event = NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1, modifiers));
        if (event.isCanceled()) {
            return true;
        }
        Screen screen = gui.screen();
        // No ScreenEvent.MouseButtonPressed events are posted around the screen call, unlike
        // NeoForge.
        return screen != null && screen.mouseClicked(new MouseButtonEvent(x, y, button, modifiers), false);
    }

    public boolean mouseRelease(int button, double x, double y) {
        moveMouse(x, y);
        InputEvent.MouseButton.Pre event = NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 0, 0));
        if (event.isCanceled()) {
            return true;
        }
        Screen screen = gui.screen();
        return screen != null && screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    public boolean mouseDrag(int button, double x, double y, double dragX, double dragY) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        return screen != null && screen.mouseDragged(new MouseButtonEvent(x, y, button), dragX, dragY);
    }

    public boolean scroll(double x, double y, double scrollX, double scrollY) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        // Nothing is posted for scrolling here, while NeoForge posts
        // InputEvent.MouseScrollingEvent when no screen is open.
        return screen != null && screen.mouseScrolled(x, y, scrollX, scrollY);
    }

    /** A key press: to the open screen, or, with no screen, a click for every key mapping bound to that key. */
    public boolean keyPress(int keyCode, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) {
            return screen.keyPressed(new KeyEvent(keyCode, 0, modifiers));
        }
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        return true;
    }

    /** Typed text: each character goes to the open screen's charTyped. */
    public boolean typeText(String text) {
        Screen screen = gui.screen();
        if (screen == null) {
            return false;
        }
        boolean any = false;
        for (int cp : text.codePoints().toArray()) {
            any |= screen.charTyped(new CharacterEvent(cp, 0));
        }
        return any;
    }
}
