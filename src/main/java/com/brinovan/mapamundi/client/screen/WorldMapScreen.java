/*
 * Shows a full-screen world map for one map item, identified by mapId. It draws cached terrain as
 * a texture centred on a movable block position, then adds waypoint, mob and player overlays, a
 * header, a footer and a right-click waypoint menu. Each tick it closes itself if the map is no
 * longer accessible, notices changes of dimension, layer or support, and asks ClientMapDataSync
 * for the visible block range. It sends that request when the view changes and again every 100
 * ticks. Rendering rebuilds the texture from ClientMapDataCache only when the view changed or the
 * cache revision moved. The texture is created in init and closed in removed, or before init
 * replaces it.
 */
package com.brinovan.mapamundi.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.brinovan.mapamundi.client.ClientKeyMappings;
import com.brinovan.mapamundi.client.ClientScreenHooks;
import com.brinovan.mapamundi.client.map.v3.ClientMapDataCache;
import com.brinovan.mapamundi.client.map.v3.ClientMapDataSync;
import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.client.radar.MobRadarRenderer;
import com.brinovan.mapamundi.client.radar.PlayerHeadRenderer;
import com.brinovan.mapamundi.client.radar.PlayerRadarRenderer;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointDestination;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointSync;
import com.brinovan.mapamundi.client.waypoint.WaypointRenderer;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.network.packet.DeleteWaypointPacket;
import com.brinovan.mapamundi.waypoint.MapWaypoint;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class WorldMapScreen extends Screen {

    /**
     * Layout sizes in GUI pixels. The map area starts below the header and leaves FOOTER_HEIGHT
     * free at the bottom of the screen.
     */
    private static final int OUTER_MARGIN = 18;
    private static final int HEADER_HEIGHT = 30;
    private static final int FOOTER_HEIGHT = 46;
    private static final int MAP_BORDER_COLOR = 0xFFE0B66A;
    private static final int SELF_PLAYER_BORDER = 0xFF0097A7;
    private static final int SELF_PLAYER_HEAD_SIZE = 10;

    /**
     * Zoom levels run from farthest out to closest in. Index 0 shows 8 blocks per screen pixel,
     * and index 4 spreads one block over two pixels. Scrolling up raises the index, which zooms
     * in.
     */
    private static final double[] BLOCKS_PER_SCREEN_PIXEL = {
            8.0D, 4.0D, 2.0D, 1.0D, 0.5D
    };
    /**
     * Index 1 starts the map at 4 blocks per screen pixel.
     */
    private static final int DEFAULT_ZOOM_INDEX = 1;
    /**
     * Ticks between forced re-requests of the visible area, even when the view has not moved.
     */
    private static final int PERIODIC_REFRESH_TICKS = 100;

    /**
     * Selects which accessible map item this screen belongs to. tick closes the screen once
     * ClientScreenHooks no longer finds it.
     */
    private final long mapId;

    /**
     * Stays empty until updateDimensionAndLayer runs with both a level and a player present.
     */
    private String dimensionId = "";
    private int layer;
    /**
     * The world block position shown at the map centre. It is kept as a double so drags and zooms
     * keep sub-block offsets.
     */
    private double centerBlockX;
    private double centerBlockZ;
    private int zoomIndex = DEFAULT_ZOOM_INDEX;

    /**
     * The map rectangle in screen pixels, recomputed on every init. The texture has exactly this
     * size, so one texel covers one screen pixel.
     */
    private int mapLeft;
    private int mapTop;
    private int mapWidth;
    private int mapHeight;
    /**
     * Stays true across later init calls on this instance, such as a resize, so the view keeps its
     * position instead of snapping back to the player.
     */
    private boolean centeredInitially;
    private boolean dragging;
    /**
     * textureDirty forces a pixel rebuild on the next render. requestDirty forces a data request
     * on the next tick.
     */
    private boolean textureDirty = true;
    private boolean requestDirty = true;
    private int refreshCountdown = PERIODIC_REFRESH_TICKS;
    /**
     * Starts as a never-built marker. The initial textureDirty also forces the first build
     * regardless of this value.
     */
    private int lastCacheRevision = Integer.MIN_VALUE;
    /**
     * Set by refreshDimensionSupport. dimensionDisabled and missingDimensionModule only choose the
     * warning text.
     */
    private boolean dimensionSupported = true;
    private boolean dimensionDisabled;
    private MapModule missingDimensionModule;

    /**
     * Owned by this screen and registered with the texture manager under mapTextureLocation.
     */
    private DynamicTexture mapTexture;
    private Identifier mapTextureLocation;
    /**
     * Pixel radius handed to WaypointRenderer.findNearest for right-click hit tests.
     */
    private static final int WAYPOINT_HIT_RADIUS = 11;
    /**
     * Menu height is rows times 19 plus 4 pixels, which gives 2 pixels of padding above and below.
     * Three rows make it 61 pixels tall.
     */
    private static final int CONTEXT_MENU_WIDTH = 178;
    private static final int CONTEXT_ROW_HEIGHT = 19;
    /**
     * contextWaypoint is the waypoint under the cursor when the menu opened, or null for the
     * empty-ground menu. contextBlockX and contextBlockZ hold the block that was clicked.
     */
    private boolean contextMenuOpen;
    private int contextMenuX;
    private int contextMenuY;
    private int contextBlockX;
    private int contextBlockZ;
    private MapWaypoint contextWaypoint;

    public WorldMapScreen(final long mapId) {
        super(Component.translatable("screen.mapamundi.title"));
        this.mapId = mapId;
    }

    @Override
    protected void init() {
        super.init();

        // The button sits in the header just right of the title. Its x is 18 plus the title width
        // plus 14, and its y is (30 - 20) / 2 = 5, which centres the 20-pixel button in the
        // 30-pixel header.
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.mapamundi.waypoint.manager_button"),
                button -> this.minecraft.gui.setScreen(new WaypointManagerScreen(this, this.mapId))
        ).bounds(
                OUTER_MARGIN + this.font.width(this.title) + 14,
                (HEADER_HEIGHT - 20) / 2,
                90,
                20
        ).build());

        // The 64-pixel minimum keeps the map usable on tiny windows, though there it can extend
        // past the screen edge.
        this.mapLeft = OUTER_MARGIN;
        this.mapTop = HEADER_HEIGHT;
        this.mapWidth = Math.max(64, this.width - OUTER_MARGIN * 2);
        this.mapHeight = Math.max(64, this.height - HEADER_HEIGHT - FOOTER_HEIGHT);

        // init runs again on resize, so the old texture is closed before a new one of the new size
        // is registered under the same identifier.
        this.disposeTexture();
        this.mapTexture = new DynamicTexture("mapamundi/world_map_v3", this.mapWidth, this.mapHeight, true);
        this.mapTextureLocation = Identifier.fromNamespaceAndPath("mapamundi", "world_map_v3");
        this.minecraft.getTextureManager().register(this.mapTextureLocation, this.mapTexture);

        // Order matters here. The support check and sync activation both read the dimension and
        // layer set by the first call.
        this.updateDimensionAndLayer();
        this.refreshDimensionSupport();
        this.activateDimensionSync();
        if (!this.centeredInitially) {
            this.centerOnPlayer();
            this.centeredInitially = true;
        }
        // A fresh texture holds no map pixels yet, so a rebuild and a data request are both
        // forced.
        this.textureDirty = true;
        this.requestDirty = true;
    }

    @Override
    public void tick() {
        super.tick();

        // Closes the screen when the player or level is gone, or when the map item is no longer
        // accessible.
        if (this.minecraft.player == null || this.minecraft.level == null
                || !ClientScreenHooks.hasAccessibleMap(this.mapId)) {
            this.onClose();
            return;
        }

        // Snapshots the previous values so the code below can detect a change.
        final String oldDimension = this.dimensionId;
        final int oldLayer = this.layer;
        final boolean oldSupported = this.dimensionSupported;
        this.updateDimensionAndLayer();
        this.refreshDimensionSupport();

        // On any change, the sync is re-pointed and the view recentres. A data request is only
        // flagged when the dimension is supported, since queueVisibleArea does nothing otherwise.
        if (!this.dimensionId.equals(oldDimension)
                || this.layer != oldLayer
                || this.dimensionSupported != oldSupported) {
            this.activateDimensionSync();
            this.centerOnPlayer();
            this.textureDirty = true;
            this.requestDirty = this.dimensionSupported;
        }

        // When the countdown expires the request is sent with forceRefresh true. A dirty request
        // sent before expiry passes false. Both paths restart the 100-tick countdown.
        this.refreshCountdown--;
        if (this.requestDirty || this.refreshCountdown <= 0) {
            this.queueVisibleArea(this.refreshCountdown <= 0);
            this.requestDirty = false;
            this.refreshCountdown = PERIODIC_REFRESH_TICKS;
        }
    }

    @Override
    public void extractBackground(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        // Dims the whole screen with translucent black behind the map.
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        // This fill is one pixel larger than the map on every side. The map drawn over it leaves a
        // one-pixel gold frame.
        graphics.fill(
                this.mapLeft - 1,
                this.mapTop - 1,
                this.mapLeft + this.mapWidth + 1,
                this.mapTop + this.mapHeight + 1,
                MAP_BORDER_COLOR
        );

        // The texture rebuild happens lazily here, during render, rather than in tick.
        if (this.dimensionSupported) {
            this.rebuildTextureIfNeeded();
            if (this.mapTextureLocation != null) {
                // Draws the whole texture at 1:1, because the region size equals the texture size.
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        this.mapTextureLocation,
                        this.mapLeft,
                        this.mapTop,
                        0.0F,
                        0.0F,
                        this.mapWidth,
                        this.mapHeight,
                        this.mapWidth,
                        this.mapHeight
                );
            }
        } else {
            // Unsupported dimensions get a dark empty panel instead of terrain.
            graphics.fill(this.mapLeft, this.mapTop, this.mapLeft + this.mapWidth, this.mapTop + this.mapHeight, 0xFF101314);
        }

        // Waypoints are drawn even in unsupported dimensions. Mob and player radars are drawn only
        // in supported ones.
        WaypointRenderer.drawWorldMap(
                graphics,
                this.mapLeft,
                this.mapTop,
                this.mapWidth,
                this.mapHeight,
                this.centerBlockX,
                this.centerBlockZ,
                this.currentBlocksPerScreenPixel()
        );
        if (this.dimensionSupported) {
            MobRadarRenderer.drawWorldMap(
                    graphics,
                    this.mapId,
                    this.dimensionId,
                    this.layer,
                    this.mapLeft,
                    this.mapTop,
                    this.mapWidth,
                    this.mapHeight,
                    this.centerBlockX,
                    this.centerBlockZ,
                    this.currentBlocksPerScreenPixel()
            );
            PlayerRadarRenderer.drawWorldMap(
                    graphics,
                    this.mapId,
                    this.dimensionId,
                    this.layer,
                    this.mapLeft,
                    this.mapTop,
                    this.mapWidth,
                    this.mapHeight,
                    this.centerBlockX,
                    this.centerBlockZ,
                    this.currentBlocksPerScreenPixel()
            );
        }
        // Later draws appear on top, so the marker covers the radar and the menu covers the map.
        // Widgets drawn by super come last.
        this.drawPlayerMarker(graphics);
        if (!this.dimensionSupported) {
            this.drawDimensionModuleWarning(graphics);
        }
        this.drawHeader(graphics);
        this.drawFooter(graphics, mouseX, mouseY);
        this.drawContextMenu(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double scrollX,
            final double scrollY
    ) {
        // Any scroll closes the context menu.
        this.contextMenuOpen = false;
        if (!this.insideMap(mouseX, mouseY) || scrollY == 0.0D) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        final int oldIndex = this.zoomIndex;
        // Only the sign of scrollY is used, so each scroll event moves exactly one zoom step.
        final int direction = scrollY > 0.0D ? 1 : -1;
        this.zoomIndex = Mth.clamp(this.zoomIndex + direction, 0, BLOCKS_PER_SCREEN_PIXEL.length - 1);

        // At either end of the zoom range the clamp leaves the index unchanged, and the event is
        // still consumed.
        if (oldIndex == this.zoomIndex) {
            return true;
        }

        // Keep the block under the cursor in place while zooming.
        final double oldScale = BLOCKS_PER_SCREEN_PIXEL[oldIndex];
        // Example: the centre is at x 100 and the cursor is 10 pixels right of it. Zooming from
        // scale 4 to scale 2 gives a world x under the cursor of 100 + 40 = 140. The new centre is
        // then 140 - 20 = 120, so block 140 stays under the cursor.
        final double worldUnderMouseX = this.centerBlockX + (mouseX - this.mapCenterX()) * oldScale;
        final double worldUnderMouseZ = this.centerBlockZ + (mouseY - this.mapCenterY()) * oldScale;
        final double newScale = this.currentBlocksPerScreenPixel();

        this.centerBlockX = worldUnderMouseX - (mouseX - this.mapCenterX()) * newScale;
        this.centerBlockZ = worldUnderMouseZ - (mouseY - this.mapCenterY()) * newScale;
        this.textureDirty = true;
        this.requestDirty = true;
        return true;
    }

    @Override
    public boolean mouseClicked(
            final MouseButtonEvent event,
            final boolean doubleClick
    ) {
        final double mouseX = event.x();
        final double mouseY = event.y();
        final int button = event.button();

        // While the menu is open, a left click inside it runs an entry. Any other click closes
        // it first. A right click then only closes the menu and does not reopen it.
        if (this.contextMenuOpen) {
            // handleContextMenuClick returns false for clicks outside the menu rows. Such a click
            // falls through and closes the menu.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.handleContextMenuClick(mouseX, mouseY)) {
                return true;
            }
            this.contextMenuOpen = false;
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                return true;
            }
        }

        // Clicks outside the map go to the widgets, such as the waypoint manager button.
        if (!this.insideMap(mouseX, mouseY)) {
            return super.mouseClicked(event, doubleClick);
        }

        // A right click opens the context menu. In an unsupported dimension it only opens over an
        // existing waypoint, and otherwise shows a message.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Waypoints stay editable in unsupported dimensions. Creating a new one there is
            // refused with an overlay message.
            final MapWaypoint nearby = this.findWaypointAt(mouseX, mouseY);
            if (!this.dimensionSupported && nearby == null) {
                if (this.minecraft.player != null) {
                    this.minecraft.player.sendOverlayMessage(Component.translatable(
                            "message.mapamundi.dimension_module.waypoint_blocked"
                    ));
                }
                return true;
            }
            this.openContextMenu(mouseX, mouseY, nearby);
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Dragging is only armed by a left press inside the map. mouseReleased clears it.
            this.dragging = true;
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            // The middle button recentres on the player.
            this.centerOnPlayer();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(
            final MouseButtonEvent event,
            final double dragX,
            final double dragY
    ) {
        // Dragging closes the context menu.
        this.contextMenuOpen = false;
        // Only left-button drags that began inside the map pan the view.
        if (!this.dragging || event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return super.mouseDragged(event, dragX, dragY);
        }

        // Example: at scale 4, dragging 10 pixels right moves the centre 40 blocks toward negative
        // X, so the terrain follows the cursor.
        final double scale = this.currentBlocksPerScreenPixel();
        this.centerBlockX -= dragX * scale;
        this.centerBlockZ -= dragY * scale;
        this.textureDirty = true;
        this.requestDirty = true;
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.dragging = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The settings key opens the minimap settings screen with this screen as its parent. The
        // world map key closes this screen again.
        if (ClientKeyMappings.OPEN_MINIMAP_SETTINGS.isActiveAndMatches(InputConstants.getKey(event))) {
            this.minecraft.gui.setScreen(new MinimapSettingsScreen(this));
            return true;
        }
        if (ClientKeyMappings.OPEN_WORLD_MAP.isActiveAndMatches(InputConstants.getKey(event))) {
            this.onClose();
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Clears transient input state and frees the GPU texture when the screen is taken down.
        this.dragging = false;
        this.contextMenuOpen = false;
        this.disposeTexture();
        super.removed();
    }

    /**
     * If the level or player is missing, the previous dimension and layer are kept.
     */
    private void updateDimensionAndLayer() {
        final ClientLevel level = this.minecraft.level;
        final LocalPlayer player = this.minecraft.player;
        if (level == null || player == null) {
            return;
        }

        this.dimensionId = level.dimension().identifier().toString();
        // The layer depends on the dimension and the player's floored Y position.
        this.layer = MapLayers.forClient(level.dimension().identifier(), Mth.floor(player.getY()));
    }

    /**
     * Recentring moves the view, so it marks both the texture and the data request dirty.
     */
    private void centerOnPlayer() {
        if (this.minecraft.player == null) {
            return;
        }

        this.centerBlockX = this.minecraft.player.getX();
        this.centerBlockZ = this.minecraft.player.getZ();
        this.textureDirty = true;
        this.requestDirty = true;
    }

    /**
     * Asks for the on-screen block range plus a 32-block margin. Example: with the centre at 0, a
     * width of 400 and scale 4, the half-span is 800 blocks, so X runs from -832 to 832.
     */
    private void queueVisibleArea(final boolean forceRefresh) {
        if (!this.dimensionSupported) {
            return;
        }

        final double scale = this.currentBlocksPerScreenPixel();
        final int margin = 32;
        final int minBlockX = Mth.floor(this.centerBlockX - this.mapWidth * 0.5D * scale) - margin;
        final int maxBlockX = Mth.floor(this.centerBlockX + this.mapWidth * 0.5D * scale) + margin;
        final int minBlockZ = Mth.floor(this.centerBlockZ - this.mapHeight * 0.5D * scale) - margin;
        final int maxBlockZ = Mth.floor(this.centerBlockZ + this.mapHeight * 0.5D * scale) + margin;

        ClientMapDataSync.queueVisibleArea(minBlockX, minBlockZ, maxBlockX, maxBlockZ, scale, forceRefresh);
    }

    /**
     * Skips the rebuild unless the view changed or the cache has new data since the last build.
     */
    private void rebuildTextureIfNeeded() {
        if (!this.dimensionSupported) {
            return;
        }

        final int cacheRevision = ClientMapDataCache.getRevision();
        if (!this.textureDirty && cacheRevision == this.lastCacheRevision) {
            return;
        }

        // If there are no pixels to write, textureDirty stays set so the rebuild is retried on the
        // next frame.
        final NativeImage pixels = this.mapTexture == null ? null : this.mapTexture.getPixels();
        if (pixels == null) {
            return;
        }

        // Maps each texel to a block, then samples the cache at the current scale. Example: with a
        // width of 400, scale 4 and centre 0, texel x 0 becomes block floor(-200 * 4) = -800.
        final double scale = this.currentBlocksPerScreenPixel();
        final double halfWidth = this.mapWidth / 2.0D;
        final double halfHeight = this.mapHeight / 2.0D;

        for (int imageY = 0; imageY < this.mapHeight; imageY++) {
            final int blockZ = Mth.floor(this.centerBlockZ + (imageY - halfHeight) * scale);
            for (int imageX = 0; imageX < this.mapWidth; imageX++) {
                final int blockX = Mth.floor(this.centerBlockX + (imageX - halfWidth) * scale);
                final int argb = ClientMapDataCache.sampleArgb(blockX, blockZ, scale);
                pixels.setPixel(imageX, imageY, argb);
            }
        }

        // Uploads the new pixels to the GPU, then records the cache revision they reflect.
        this.mapTexture.upload();
        this.lastCacheRevision = cacheRevision;
        this.textureDirty = false;
    }

    private void drawPlayerMarker(final GuiGraphicsExtractor graphics) {
        if (this.minecraft.player == null) {
            return;
        }

        final double scale = this.currentBlocksPerScreenPixel();
        // This is the inverse of the texel-to-block mapping. The block offset from the centre is
        // divided by the scale to give a screen position.
        final int markerX = Mth.floor(this.mapCenterX() + (this.minecraft.player.getX() - this.centerBlockX) / scale);
        final int markerY = Mth.floor(this.mapCenterY() + (this.minecraft.player.getZ() - this.centerBlockZ) / scale);

        // The marker is hidden while the player is outside the visible map rectangle.
        if (markerX < this.mapLeft || markerX >= this.mapLeft + this.mapWidth
                || markerY < this.mapTop || markerY >= this.mapTop + this.mapHeight) {
            return;
        }

        PlayerHeadRenderer.drawCentered(
                graphics,
                this.minecraft.player.getUUID(),
                markerX,
                markerY,
                SELF_PLAYER_HEAD_SIZE,
                SELF_PLAYER_BORDER
        );
    }

    private void drawHeader(final GuiGraphicsExtractor graphics) {
        graphics.text(this.font, this.title, OUTER_MARGIN, 10, 0xFFFFFFFF, true);

        final Component dimension = Component.translatable(
                "screen.mapamundi.dimension_layer",
                this.dimensionId,
                this.layer
        );
        final int dimensionWidth = this.font.width(dimension);
        // Right-aligns the dimension and layer text against the outer margin.
        graphics.text(this.font, dimension, this.width - OUTER_MARGIN - dimensionWidth, 10, 0xFFBDBDBD, true);
        this.drawCardinalDirections(graphics);
    }

    /**
     * Screen up matches negative Z because rows map to increasing Z. North therefore sits at the
     * top edge and east at the right edge.
     */
    private void drawCardinalDirections(final GuiGraphicsExtractor graphics) {
        final Component north = Component.translatable("hud.mapamundi.north");
        final Component south = Component.translatable("hud.mapamundi.south");
        final Component east = Component.translatable("hud.mapamundi.east");
        final Component west = Component.translatable("hud.mapamundi.west");

        graphics.text(
                this.font,
                north,
                this.mapLeft + (this.mapWidth - this.font.width(north)) / 2,
                this.mapTop + 4,
                0xFFFFFFFF,
                true
        );
        graphics.text(
                this.font,
                south,
                this.mapLeft + (this.mapWidth - this.font.width(south)) / 2,
                this.mapTop + this.mapHeight - this.font.lineHeight - 4,
                0xFFFFFFFF,
                true
        );
        graphics.text(
                this.font,
                west,
                this.mapLeft + 4,
                this.mapTop + (this.mapHeight - this.font.lineHeight) / 2,
                0xFFFFFFFF,
                true
        );
        graphics.text(
                this.font,
                east,
                this.mapLeft + this.mapWidth - this.font.width(east) - 4,
                this.mapTop + (this.mapHeight - this.font.lineHeight) / 2,
                0xFFFFFFFF,
                true
        );
    }

    /**
     * The controls hint sits on the left and the zoom label is right-aligned, both 25 pixels above
     * the bottom edge.
     */
    private void drawFooter(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final Component controls = Component.translatable("screen.mapamundi.controls");
        graphics.text(this.font, controls, OUTER_MARGIN, this.height - 25, 0xFFBDBDBD, true);

        final Component zoom = Component.translatable("screen.mapamundi.zoom_resolution", this.zoomDisplayName());
        graphics.text(this.font, zoom, this.width - OUTER_MARGIN - this.font.width(zoom), this.height - 25, 0xFFFFFFFF, true);

        if (!this.insideMap(mouseX, mouseY)) {
            return;
        }

        final double scale = this.currentBlocksPerScreenPixel();
        // Uses the same screen-to-block mapping as openContextMenu, so the coordinates shown match
        // the block a right click would use.
        final int blockX = Mth.floor(this.centerBlockX + (mouseX - this.mapCenterX()) * scale);
        final int blockZ = Mth.floor(this.centerBlockZ + (mouseY - this.mapCenterY()) * scale);
        final Component coordinates = Component.translatable(
                "screen.mapamundi.cursor_coordinates",
                blockX,
                blockZ
        );

        graphics.text(
                this.font,
                coordinates,
                this.mapLeft + (this.mapWidth - this.font.width(coordinates)) / 2,
                this.height - 12,
                0xFFFFFFFF,
                true
        );
    }

    /**
     * Waypoint sync always follows the current dimension and layer. Map data sync is switched off
     * entirely in unsupported dimensions.
     */
    private void activateDimensionSync() {
        ClientWaypointSync.activate(this.mapId, this.dimensionId, this.layer);
        if (this.dimensionSupported) {
            ClientMapDataSync.activate(this.mapId, this.dimensionId, this.layer);
        } else {
            ClientMapDataSync.deactivate();
        }
    }

    private void refreshDimensionSupport() {
        final ItemStack mapamundi = ClientScreenHooks.findAccessibleMap(this.mapId);
        // With no accessible map stack or no level, the dimension counts as unsupported and no
        // module is reported missing.
        if (mapamundi.isEmpty() || this.minecraft.level == null) {
            this.dimensionSupported = false;
            this.dimensionDisabled = false;
            this.missingDimensionModule = null;
            return;
        }

        final DimensionModuleRules.AccessState access = DimensionModuleRules.accessClient(
                mapamundi,
                this.minecraft.level.dimension().identifier()
        );
        this.missingDimensionModule = DimensionModuleRules.missingModuleClient(
                mapamundi,
                this.minecraft.level.dimension().identifier()
        );
        // Only AVAILABLE counts as supported. DISABLED selects the disabled message, and any other
        // state selects the missing-module message.
        this.dimensionDisabled = access == DimensionModuleRules.AccessState.DISABLED;
        this.dimensionSupported = access == DimensionModuleRules.AccessState.AVAILABLE;
    }

    private void drawDimensionModuleWarning(final GuiGraphicsExtractor graphics) {
        if (this.dimensionSupported) {
            return;
        }

        // When the dimension is not disabled, the message names the item of
        // missingDimensionModule.
        final Component message = this.dimensionDisabled
                ? Component.translatable("screen.mapamundi.dimension_module.disabled")
                : Component.translatable(
                        "screen.mapamundi.dimension_module.missing",
                        Component.translatable(this.missingDimensionModule.itemTranslationKey())
                );
        // Wraps text to the map width minus 40, with a floor of 80 pixels. The block of lines is
        // centred vertically by starting half its height above the map middle.
        final List<FormattedCharSequence> lines = this.font.split(message, Math.max(80, this.mapWidth - 40));
        int y = this.mapTop + this.mapHeight / 2 - lines.size() * this.font.lineHeight / 2;
        for (final FormattedCharSequence line : lines) {
            graphics.centeredText(this.font, line, this.mapLeft + this.mapWidth / 2, y, 0xFFFFB36B);
            y += this.font.lineHeight;
        }
    }

    private MapWaypoint findWaypointAt(final double mouseX, final double mouseY) {
        return WaypointRenderer.findNearest(
                mouseX,
                mouseY,
                this.mapLeft,
                this.mapTop,
                this.mapWidth,
                this.mapHeight,
                this.centerBlockX,
                this.centerBlockZ,
                this.currentBlocksPerScreenPixel(),
                WAYPOINT_HIT_RADIUS
        );
    }

    /**
     * Stores the block under the cursor when the menu opens. Later menu actions use that stored
     * block.
     */
    private void openContextMenu(final double mouseX, final double mouseY, final MapWaypoint nearbyWaypoint) {
        final double scale = this.currentBlocksPerScreenPixel();
        this.contextBlockX = Mth.floor(this.centerBlockX + (mouseX - this.mapCenterX()) * scale);
        this.contextBlockZ = Mth.floor(this.centerBlockZ + (mouseY - this.mapCenterY()) * scale);
        this.contextWaypoint = nearbyWaypoint;

        final int rows = 3;
        final int menuHeight = rows * CONTEXT_ROW_HEIGHT + 4;
        // Keeps the menu on screen with a 2-pixel margin. Math.max stops the upper clamp bound
        // from falling below 2 on screens narrower than the menu.
        this.contextMenuX = Mth.clamp(Mth.floor(mouseX), 2, Math.max(2, this.width - CONTEXT_MENU_WIDTH - 2));
        this.contextMenuY = Mth.clamp(Mth.floor(mouseY), 2, Math.max(2, this.height - menuHeight - 2));
        this.contextMenuOpen = true;
        // Cancels any armed drag so the next mouse movement does not pan under the open menu.
        this.dragging = false;
    }

    private boolean handleContextMenuClick(final double mouseX, final double mouseY) {
        final int rows = 3;
        final int menuHeight = rows * CONTEXT_ROW_HEIGHT + 4;
        if (mouseX < this.contextMenuX || mouseX >= this.contextMenuX + CONTEXT_MENU_WIDTH
                || mouseY < this.contextMenuY || mouseY >= this.contextMenuY + menuHeight) {
            return false;
        }

        // The 2-pixel top padding gives row -1 for the first two pixels. The bottom padding gives
        // row 3, since floor(57 / 19) = 3. Both cases return false, so the menu simply closes.
        final int row = Mth.floor((mouseY - this.contextMenuY - 2.0D) / CONTEXT_ROW_HEIGHT);
        if (row < 0 || row >= rows) {
            return false;
        }

        // The menu closes before any action, including one that opens another screen.
        this.contextMenuOpen = false;
        // Waypoint menu rows are edit, delete and toggle destination, in the order drawContextMenu
        // lists them.
        if (this.contextWaypoint != null) {
            if (row == 0) {
                this.minecraft.gui.setScreen(WaypointEditorScreen.edit(this, this.contextWaypoint));
            } else if (row == 1) {
                // If the deleted waypoint is the marked destination, the mark is cleared locally
                // before the delete request goes to the server.
                if (ClientWaypointDestination.isMarked(this.contextWaypoint)) {
                    ClientWaypointDestination.clear();
                }
                ClientNetworkSender.sendToServer(new DeleteWaypointPacket(
                        this.mapId,
                        this.contextWaypoint.waypointId()
                ));
            } else if (ClientWaypointDestination.isMarked(this.contextWaypoint)) {
                ClientWaypointDestination.clear();
            } else {
                ClientWaypointDestination.mark(this.contextWaypoint);
            }
            return true;
        }

        // Empty-ground rows create a waypoint at the surface, at the player's height, or at the
        // player's own position.
        if (row == 0) {
            // Integer.MIN_VALUE is the fallback for no cached height. In that case an overlay
            // message is shown and the map stays open.
            final int surfaceY = ClientMapDataCache.sampleHeight(
                    this.contextBlockX,
                    this.contextBlockZ,
                    this.currentBlocksPerScreenPixel(),
                    Integer.MIN_VALUE
            );
            if (surfaceY == Integer.MIN_VALUE) {
                if (this.minecraft.player != null) {
                    this.minecraft.player.sendOverlayMessage(Component.translatable(
                            "message.mapamundi.waypoint.surface_unknown"
                    ));
                }
                return true;
            }
            this.minecraft.gui.setScreen(WaypointEditorScreen.create(
                    this,
                    this.mapId,
                    this.contextBlockX,
                    surfaceY,
                    this.contextBlockZ
            ));
            return true;
        }

        if (row == 1) {
            // Uses the clicked X and Z with the player's floored Y, or 64 when there is no player.
            final int initialY = this.minecraft.player == null ? 64 : Mth.floor(this.minecraft.player.getY());
            this.minecraft.gui.setScreen(WaypointEditorScreen.create(
                    this,
                    this.mapId,
                    this.contextBlockX,
                    initialY,
                    this.contextBlockZ
            ));
            return true;
        }

        // The third row ignores the clicked block and uses the player's floored position. If there
        // is no player, nothing opens.
        if (this.minecraft.player != null) {
            this.minecraft.gui.setScreen(WaypointEditorScreen.create(
                    this,
                    this.mapId,
                    Mth.floor(this.minecraft.player.getX()),
                    Mth.floor(this.minecraft.player.getY()),
                    Mth.floor(this.minecraft.player.getZ())
            ));
        }
        return true;
    }

    private void drawContextMenu(final GuiGraphicsExtractor graphics) {
        if (!this.contextMenuOpen) {
            return;
        }

        // The option order must match the row handling in handleContextMenuClick.
        final Component[] options;
        if (this.contextWaypoint == null) {
            options = new Component[]{
                    Component.translatable("menu.mapamundi.waypoint.create_surface"),
                    Component.translatable("menu.mapamundi.waypoint.create_underground"),
                    Component.translatable("menu.mapamundi.waypoint.create_current")
            };
        } else {
            options = new Component[]{
                    Component.translatable("menu.mapamundi.waypoint.edit"),
                    Component.translatable("menu.mapamundi.waypoint.delete"),
                    Component.translatable(ClientWaypointDestination.isMarked(this.contextWaypoint)
                            ? "menu.mapamundi.waypoint.unmark_destination"
                            : "menu.mapamundi.waypoint.mark_destination")
            };
        }
        // Computed from options.length, which is always 3 here. That matches the fixed three rows
        // in openContextMenu and handleContextMenuClick.
        final int menuHeight = options.length * CONTEXT_ROW_HEIGHT + 4;
        // Draws a dark background, then a one-pixel gold border along each of the four sides.
        graphics.fill(this.contextMenuX, this.contextMenuY,
                this.contextMenuX + CONTEXT_MENU_WIDTH, this.contextMenuY + menuHeight,
                0xF015120F);
        graphics.fill(this.contextMenuX, this.contextMenuY,
                this.contextMenuX + CONTEXT_MENU_WIDTH, this.contextMenuY + 1, MAP_BORDER_COLOR);
        graphics.fill(this.contextMenuX, this.contextMenuY + menuHeight - 1,
                this.contextMenuX + CONTEXT_MENU_WIDTH, this.contextMenuY + menuHeight, MAP_BORDER_COLOR);
        graphics.fill(this.contextMenuX, this.contextMenuY,
                this.contextMenuX + 1, this.contextMenuY + menuHeight, MAP_BORDER_COLOR);
        graphics.fill(this.contextMenuX + CONTEXT_MENU_WIDTH - 1, this.contextMenuY,
                this.contextMenuX + CONTEXT_MENU_WIDTH, this.contextMenuY + menuHeight, MAP_BORDER_COLOR);
        // Each label is inset 7 pixels and dropped 5 pixels within its 19-pixel row. A separator
        // line is drawn under every row except the last.
        for (int row = 0; row < options.length; row++) {
            final int rowY = this.contextMenuY + 2 + row * CONTEXT_ROW_HEIGHT;
            graphics.text(this.font, options[row], this.contextMenuX + 7, rowY + 5, 0xFFFFFFFF, false);
            if (row < options.length - 1) {
                graphics.fill(this.contextMenuX + 4, rowY + CONTEXT_ROW_HEIGHT - 1,
                        this.contextMenuX + CONTEXT_MENU_WIDTH - 4, rowY + CONTEXT_ROW_HEIGHT, 0xFF40372F);
            }
        }
    }

    /**
     * Bounds are half-open, matching the pixel range covered by the texture.
     */
    private boolean insideMap(final double mouseX, final double mouseY) {
        return mouseX >= this.mapLeft
                && mouseX < this.mapLeft + this.mapWidth
                && mouseY >= this.mapTop
                && mouseY < this.mapTop + this.mapHeight;
    }

    private double mapCenterX() {
        return this.mapLeft + this.mapWidth / 2.0D;
    }

    private double mapCenterY() {
        return this.mapTop + this.mapHeight / 2.0D;
    }

    /**
     * The current zoom scale, in blocks per screen pixel.
     */
    private double currentBlocksPerScreenPixel() {
        return BLOCKS_PER_SCREEN_PIXEL[this.zoomIndex];
    }

    private Component zoomDisplayName() {
        final double scale = this.currentBlocksPerScreenPixel();
        // Exact double comparisons work here because the table values are exactly representable.
        // Other scales show as whole blocks per pixel: 8, 4 or 2.
        if (scale == 0.5D) {
            return Component.translatable("screen.mapamundi.zoom.two_pixels_per_block");
        }
        if (scale == 1.0D) {
            return Component.translatable("screen.mapamundi.zoom.one_pixel_per_block");
        }
        return Component.translatable("screen.mapamundi.zoom.one_pixel_per_blocks", (int) scale);
    }

    /**
     * Nulling both fields makes repeated calls, as in init followed by removed, do nothing.
     */
    private void disposeTexture() {
        if (this.mapTexture != null) {
            this.mapTexture.close();
            this.mapTexture = null;
            this.mapTextureLocation = null;
        }
    }
}
