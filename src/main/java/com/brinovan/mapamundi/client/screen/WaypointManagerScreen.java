/*
 * Shows every waypoint of one map in a scrollable, selectable list and lets the player edit it,
 * delete it, or mark it as the navigation destination. On init it activates the manager cache for
 * the map and asks the server for the full list. Tick polls the cache revision. When the revision
 * changes, tick drops a selection whose id vanished, pulls the scroll back into range and
 * refreshes the buttons. Drawing, clicking and scrolling all work on the same sorted copy of the
 * cache. The selection is kept as a waypoint id rather than a list index, so resorting does not
 * move it.
 */
package com.brinovan.mapamundi.client.screen;

import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointDestination;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointManagerCache;
import com.brinovan.mapamundi.client.waypoint.WaypointIconRenderer;
import com.brinovan.mapamundi.network.packet.DeleteWaypointPacket;
import com.brinovan.mapamundi.network.packet.RequestAllWaypointsPacket;
import com.brinovan.mapamundi.waypoint.MapWaypoint;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public final class WaypointManagerScreen extends Screen {

    /**
     * Preferred panel size in pixels. Init and rendering shrink each one to the window size minus
     * 20, so a 400 px wide window gets a 380 px panel at panelX 10.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 310;
    /**
     * Every row is 34 px tall. Row hit testing, drawing and the visible row count all divide or
     * multiply by this.
     */
    private static final int ROW_HEIGHT = 34;
    private static final int ICON_SIZE = 16;

    private final Screen parent;
    private final long mapId;
    private int panelX;
    private int panelY;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Index in the sorted list of the waypoint drawn in the top row. clampScroll keeps it between
     * 0 and the waypoint count minus the visible rows.
     */
    private int scrollRows;
    /**
     * -1 means nothing is selected. selectedWaypoint treats any id at or below zero as no
     * selection.
     */
    private long selectedWaypointId = -1L;
    /**
     * Starts at Integer.MIN_VALUE so the first tick treats the cache revision as changed, unless
     * the counter holds that same value.
     */
    private int lastCacheRevision = Integer.MIN_VALUE;
    private Button editButton;
    private Button deleteButton;
    private Button destinationButton;

    public WaypointManagerScreen(final Screen parent, final long mapId) {
        super(Component.translatable("screen.mapamundi.waypoint.manager_title"));
        this.parent = parent;
        this.mapId = mapId;
    }

    @Override
    protected void init() {
        super.init();

        // Example: a 300 px tall window gives a 280 px panel and a list height of 280 - 92 = 188,
        // which fits 5 whole rows of 34 px.
        final int actualWidth = Math.min(PANEL_WIDTH, this.width - 20);
        final int actualHeight = Math.min(PANEL_HEIGHT, this.height - 20);
        this.panelX = (this.width - actualWidth) / 2;
        this.panelY = (this.height - actualHeight) / 2;
        this.listX = this.panelX + 12;
        this.listY = this.panelY + 34;
        this.listWidth = actualWidth - 24;
        // 92 px are reserved: 34 above the list for the title and 58 below it for the button row
        // and padding.
        this.listHeight = actualHeight - 92;

        final int buttonY = this.panelY + actualHeight - 46;
        final int buttonWidth = 92;
        final int gap = 6;
        // Four 92 px buttons with three 6 px gaps span 386 px. With the full 430 px panel, startX
        // is panelX + 22, which centres the row.
        final int total = buttonWidth * 4 + gap * 3;
        final int startX = this.panelX + (actualWidth - total) / 2;

        this.editButton = this.addRenderableWidget(Button.builder(
                Component.translatable("menu.mapamundi.waypoint.edit"),
                ignored -> this.editSelected()
        ).bounds(startX, buttonY, buttonWidth, 20).build());

        this.deleteButton = this.addRenderableWidget(Button.builder(
                Component.translatable("menu.mapamundi.waypoint.delete"),
                ignored -> this.deleteSelected()
        ).bounds(startX + buttonWidth + gap, buttonY, buttonWidth, 20).build());

        // The label starts empty. refreshButtons sets the mark or unmark text at the end of init
        // and after every selection or destination change.
        this.destinationButton = this.addRenderableWidget(Button.builder(
                Component.empty(),
                ignored -> this.toggleDestination()
        ).bounds(startX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.done"),
                ignored -> this.onClose()
        ).bounds(startX + (buttonWidth + gap) * 3, buttonY, buttonWidth, 20).build());

        // Activation comes before the request so the reply matches activeMapId and
        // ClientWaypointManagerCache.apply does not drop it. Reopening the same map keeps the
        // cached list until the reply replaces it.
        ClientWaypointManagerCache.activate(this.mapId);
        ClientNetworkSender.sendToServer(new RequestAllWaypointsPacket(this.mapId));
        // Runs after all four buttons exist, so every guard in refreshButtons passes here.
        this.refreshButtons();
    }

    @Override
    public void tick() {
        super.tick();

        // The screen polls the cache on each tick instead of being notified. The revision rises on
        // map activation and on every applied snapshot.
        final int revision = ClientWaypointManagerCache.getRevision();
        if (revision != this.lastCacheRevision) {
            this.lastCacheRevision = revision;
            // A selected id missing from the new snapshot is cleared so the edit, delete and
            // destination buttons turn inactive.
            if (this.selectedWaypointId > 0L
                    && ClientWaypointManagerCache.getWaypoint(this.selectedWaypointId) == null) {
                this.selectedWaypointId = -1L;
            }
            // The list may have shrunk, so scrollRows is pulled back into range before the next
            // draw.
            this.clampScroll();
            this.refreshButtons();
        }
    }

    public void extractBackground(final GuiGraphicsExtractor graphics,
                                  final int mouseX,
                                  final int mouseY,
                                  final float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics,
                                   final int mouseX,
                                   final int mouseY,
                                   final float partialTick) {
        // Recomputes the same panel size as init, because only the panel position is kept in
        // fields.
        final int actualWidth = Math.min(PANEL_WIDTH, this.width - 20);
        final int actualHeight = Math.min(PANEL_HEIGHT, this.height - 20);

        graphics.fill(this.panelX, this.panelY, this.panelX + actualWidth, this.panelY + actualHeight, 0xEE15120F);
        drawOutline(graphics, this.panelX, this.panelY, actualWidth, actualHeight, 0xFFE0B66A);
        graphics.centeredText(this.font, this.title, this.width / 2, this.panelY + 12, 0xFFFFFFFF);

        // The list is drawn before super so the buttons render over it.
        this.drawWaypointList(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final double mouseX = event.x();
        final double mouseY = event.y();
        final int button = event.button();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && mouseX >= this.listX && mouseX < this.listX + this.listWidth
                && mouseY >= this.listY && mouseY < this.listY + this.listHeight) {
            // Converts the pointer height into a row, e.g. 70 px below listY gives row 2. A click
            // below the last waypoint or the last drawn row falls through to super.
            final int localRow = Mth.floor((mouseY - this.listY) / ROW_HEIGHT);
            // Example: with scrollRows 3, visible row 2 selects sorted index 5.
            final int index = this.scrollRows + localRow;
            final List<MapWaypoint> waypoints = this.sortedWaypoints();
            if (index >= 0 && index < waypoints.size() && localRow < Math.max(1, this.listHeight / ROW_HEIGHT)) {
                this.selectedWaypointId = waypoints.get(index).waypointId();
                this.refreshButtons();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(final double mouseX,
                                 final double mouseY,
                                 final double scrollX,
                                 final double scrollY) {
        if (mouseX >= this.listX && mouseX < this.listX + this.listWidth
                && mouseY >= this.listY && mouseY < this.listY + this.listHeight
                && scrollY != 0.0D) {
            // Wheel up (positive scrollY) moves one row toward the top and wheel down moves one
            // row toward the bottom, whatever the magnitude. clampScroll then bounds the result.
            this.scrollRows -= scrollY > 0.0D ? 1 : -1;
            this.clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Returns to the screen passed in at construction instead of leaving the GUI.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Lets the game keep running while the manager is open.
        return false;
    }

    private void drawWaypointList(final GuiGraphicsExtractor graphics,
                                  final int mouseX,
                                  final int mouseY) {
        final List<MapWaypoint> waypoints = this.sortedWaypoints();
        // At least one row is drawn even when the list box is shorter than a row. Clicks and
        // clampScroll use the same cap.
        final int visibleRows = Math.max(1, this.listHeight / ROW_HEIGHT);
        // The scissor clips long names, and a row taller than the box, to the list area.
        graphics.enableScissor(this.listX, this.listY, this.listX + this.listWidth, this.listY + this.listHeight);

        // With no waypoints only this message is drawn, because the loop below breaks at once.
        if (waypoints.isEmpty()) {
            graphics.centeredText(this.font,
                    Component.translatable("screen.mapamundi.waypoint.manager_empty"),
                    this.listX + this.listWidth / 2,
                    this.listY + 18,
                    0xFFBDBDBD);
        }

        for (int row = 0; row < visibleRows; row++) {
            final int index = this.scrollRows + row;
            // Stops early when fewer waypoints remain than there are visible rows.
            if (index >= waypoints.size()) {
                break;
            }

            final MapWaypoint waypoint = waypoints.get(index);
            final int rowY = this.listY + row * ROW_HEIGHT;
            final boolean selected = waypoint.waypointId() == this.selectedWaypointId;
            final boolean hovered = mouseX >= this.listX && mouseX < this.listX + this.listWidth
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            // The selected colour wins over the hover colour when a row is both.
            final int background = selected ? 0xCC59452E : hovered ? 0xAA302A25 : 0x88211C18;

            // The fill stops one pixel short of the row height, which leaves a dark line between
            // rows.
            graphics.fill(this.listX, rowY, this.listX + this.listWidth, rowY + ROW_HEIGHT - 1, background);
            WaypointIconRenderer.drawTopLeft(graphics, waypoint.icon(), this.listX + 6, rowY + 8, ICON_SIZE);

            // The star marks the current navigation destination, matched by map id and waypoint
            // id.
            final String prefix = ClientWaypointDestination.isMarked(waypoint) ? "★ " : "";
            graphics.text(this.font, prefix + waypoint.name(), this.listX + 28, rowY + 5, 0xFFFFFFFF, false);
            final Component details = Component.translatable(
                    "screen.mapamundi.waypoint.manager_details",
                    waypoint.blockX(),
                    waypoint.blockY(),
                    waypoint.blockZ(),
                    waypoint.dimensionId(),
                    waypoint.layer()
            );
            graphics.text(this.font, details, this.listX + 28, rowY + 18, 0xFFBDBDBD, false);
        }

        graphics.disableScissor();
    }

    private List<MapWaypoint> sortedWaypoints() {
        // Builds a freshly sorted copy on every call: by dimension, then layer, then
        // case-insensitive name, then id. The id tiebreak gives equal names a fixed order, so the
        // same cache contents always give the same indices for drawing and clicking.
        return ClientWaypointManagerCache.getWaypoints().stream()
                .sorted(Comparator.comparing(MapWaypoint::dimensionId)
                        .thenComparingInt(MapWaypoint::layer)
                        .thenComparing(MapWaypoint::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingLong(MapWaypoint::waypointId))
                .toList();
    }

    private MapWaypoint selectedWaypoint() {
        // Ids at or below zero mean no selection. Otherwise the waypoint is looked up again, so an
        // id no longer in the cache yields null.
        return this.selectedWaypointId <= 0L
                ? null
                : ClientWaypointManagerCache.getWaypoint(this.selectedWaypointId);
    }

    private void editSelected() {
        final MapWaypoint waypoint = this.selectedWaypoint();
        if (waypoint == null) {
            return;
        }
        // Passes this screen to the editor as its parent.
        this.minecraft.gui.setScreen(WaypointEditorScreen.edit(this, waypoint));
    }

    private void deleteSelected() {
        final MapWaypoint waypoint = this.selectedWaypoint();
        if (waypoint == null) {
            return;
        }
        // The local destination is cleared before the server is asked to delete the waypoint. The
        // list on this screen changes only once the cache applies a later snapshot.
        if (ClientWaypointDestination.isMarked(waypoint)) {
            ClientWaypointDestination.clear();
        }
        // The selection stays set. Tick clears it once an applied snapshot no longer holds this
        // id.
        ClientNetworkSender.sendToServer(new DeleteWaypointPacket(this.mapId, waypoint.waypointId()));
    }

    private void toggleDestination() {
        final MapWaypoint waypoint = this.selectedWaypoint();
        if (waypoint == null) {
            return;
        }
        if (ClientWaypointDestination.isMarked(waypoint)) {
            ClientWaypointDestination.clear();
        } else {
            ClientWaypointDestination.mark(waypoint);
        }
        // Updates the mark/unmark label at once, because toggling the destination does not change
        // the cache revision.
        this.refreshButtons();
    }

    private void refreshButtons() {
        final MapWaypoint selected = this.selectedWaypoint();
        final boolean available = selected != null;
        // Each button is null until init builds it, hence these guards.
        if (this.editButton != null) {
            this.editButton.active = available;
        }
        if (this.deleteButton != null) {
            this.deleteButton.active = available;
        }
        if (this.destinationButton != null) {
            this.destinationButton.active = available;
            // The label offers unmark only when a selected waypoint is the current destination;
            // otherwise it offers mark.
            this.destinationButton.setMessage(Component.translatable(
                    available && ClientWaypointDestination.isMarked(selected)
                            ? "menu.mapamundi.waypoint.unmark_destination"
                            : "menu.mapamundi.waypoint.mark_destination"
            ));
        }
    }

    private void clampScroll() {
        final int visibleRows = Math.max(1, this.listHeight / ROW_HEIGHT);
        // Example: 12 waypoints with 5 visible rows give a maximum of 7, so the last row shows the
        // last waypoint. With 3 waypoints the maximum is 0.
        final int maximum = Math.max(0, this.sortedWaypoints().size() - visibleRows);
        this.scrollRows = Mth.clamp(this.scrollRows, 0, maximum);
    }

    /**
     * Draws a one-pixel frame as four fills (top, bottom, left, right), each inside the given box.
     */
    private static void drawOutline(final GuiGraphicsExtractor graphics,
                                    final int x,
                                    final int y,
                                    final int width,
                                    final int height,
                                    final int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }
}
