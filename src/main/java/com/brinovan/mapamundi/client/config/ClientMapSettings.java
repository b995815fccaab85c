/*
 * Holds the client's minimap preferences as one shared instance, read from a JSON file in the
 * config directory when the class is first loaded and written back only when save() is called. The
 * cycle, set and toggle methods change only the in-memory copy, and the getters read it. load()
 * runs the parsed object through sanitize() to repair missing or out-of-range values, and save()
 * writes through a temporary file. The nested enums give each choice its translation key and its
 * next value for cycling. isInsideShape and getRowInset turn the chosen shape into per-pixel and
 * per-row clipping.
 */
package com.brinovan.mapamundi.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

/** Ajustes de cliente guardados en config/mapamundi-client.json. */
public final class ClientMapSettings {
    /**
     * Pretty printing keeps the saved file readable by hand. The static constants of this class
     * stay out of the JSON because Gson skips static fields by default.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("mapamundi-client.json");
    /**
     * This line must stay below GSON and CONFIG_FILE, because static initializers run in order and
     * load() uses both; moved above them, it would see them as null.
     */
    private static final ClientMapSettings INSTANCE = load();

    /**
     * These initializers are the defaults both for a new instance and for keys missing from the
     * JSON, since Gson builds the object through the no-argument constructor. resetDefaults and
     * sanitize repeat the same values and must be kept in step.
     */
    private MinimapSize minimapSize = MinimapSize.MEDIUM;
    private MinimapPosition minimapPosition = MinimapPosition.TOP_LEFT;
    private MinimapShape minimapShape = MinimapShape.SQUARE;
    private MinimapDisplayMode minimapDisplayMode = MinimapDisplayMode.BORDERLESS;
    /**
     * These are the bounds and step for the custom size; setCustomMinimapSizePixels snaps values
     * onto this grid.
     */
    public static final int MIN_CUSTOM_MINIMAP_SIZE = 48;
    public static final int MAX_CUSTOM_MINIMAP_SIZE = 256;
    public static final int CUSTOM_MINIMAP_SIZE_STEP = 4;
    private int customMinimapSizePixels = 96;
    private int opacityPercent = 85;
    private boolean borderEnabled = true;

    private ClientMapSettings() {
    }

    public static ClientMapSettings get() {
        return INSTANCE;
    }

    public MinimapSize getMinimapSize() {
        return minimapSize;
    }

    /**
     * For CUSTOM the stored custom pixel value is used, so the 96 attached to the CUSTOM constant
     * is not read here.
     */
    public int getMinimapPixels() {
        return minimapSize == MinimapSize.CUSTOM ? customMinimapSizePixels : minimapSize.getPixels();
    }

    public int getCustomMinimapSizePixels() {
        return customMinimapSizePixels;
    }

    public MinimapPosition getMinimapPosition() {
        return minimapPosition;
    }

    public MinimapShape getMinimapShape() {
        return minimapShape;
    }

    public MinimapDisplayMode getMinimapDisplayMode() {
        return minimapDisplayMode;
    }

    public boolean isBorderedDisplay() {
        return minimapDisplayMode == MinimapDisplayMode.BORDERED;
    }

    public int getOpacityPercent() {
        return opacityPercent;
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    public void cycleSize() {
        minimapSize = minimapSize.next();
    }

    public void setCustomMinimapSizePixels(int pixels) {
        // The value is clamped to 48..256, then rounded to the nearest multiple of 4 above 48. For
        // 101 the offset is 53, and 53/4 = 13.25 rounds to 13, giving 100. 300 clamps to 256 and
        // stays there. 50 gives 0.5, which Math.round takes up to 1, giving 52.
        int clamped = Math.max(MIN_CUSTOM_MINIMAP_SIZE, Math.min(MAX_CUSTOM_MINIMAP_SIZE, pixels));
        int offset = clamped - MIN_CUSTOM_MINIMAP_SIZE;
        customMinimapSizePixels = MIN_CUSTOM_MINIMAP_SIZE + Math.round(offset / (float) CUSTOM_MINIMAP_SIZE_STEP) * CUSTOM_MINIMAP_SIZE_STEP;
    }

    public void cyclePosition() {
        minimapPosition = minimapPosition.next();
    }

    public void cycleShape() {
        minimapShape = minimapShape.next();
    }

    public void cycleDisplayMode() {
        minimapDisplayMode = minimapDisplayMode.next();
    }

    public void setOpacityPercent(int opacityPercent) {
        // Opacity is kept within 25..100 percent, so 0 becomes 25 and 120 becomes 100.
        this.opacityPercent = Math.max(25, Math.min(100, opacityPercent));
    }

    public void toggleBorder() {
        borderEnabled = !borderEnabled;
    }

    /**
     * This changes memory only; the file keeps the old values until save() runs.
     */
    public void resetDefaults() {
        minimapSize = MinimapSize.MEDIUM;
        minimapPosition = MinimapPosition.TOP_LEFT;
        minimapShape = MinimapShape.SQUARE;
        customMinimapSizePixels = 96;
        opacityPercent = 85;
        minimapDisplayMode = MinimapDisplayMode.BORDERLESS;
        borderEnabled = true;
    }

    /**
     * It is synchronized so two saves do not write the same temporary file at once. Failures are
     * printed to stderr and are never thrown to the caller.
     */
    public synchronized void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            // The JSON goes to a sibling .tmp file first, so the real file is replaced only after
            // the writer has finished and been closed.
            Path temporary = CONFIG_FILE.resolveSibling(CONFIG_FILE.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(this, writer);
            }
            try {
                // This replaces the file atomically where the file system supports it; any
                // exception falls back to the ordinary replacing move below.
                Files.move(
                    temporary,
                    CONFIG_FILE,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Exception ignored) {
                Files.move(temporary, CONFIG_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            System.err.println("[Mapamundi] No se pudo guardar " + CONFIG_FILE + ": " + exception.getMessage());
        }
    }

    /**
     * Tests a point in the minimap's local pixel space against the current shape, shrunk on every
     * side by margin; points outside that inset square are rejected whatever the shape.
     */
    public boolean isInsideShape(double localX, double localY, int size, double margin) {
        if (localX < margin || localX >= size - margin || localY < margin || localY >= size - margin) return false;
        if (minimapShape == MinimapShape.SQUARE) return true;
        double center = size / 2.0;
        if (minimapShape == MinimapShape.CIRCLE) {
            // The circle is centred in the square, and its radius shrinks by the margin but never
            // goes below 1.
            double radius = Math.max(1, center - margin);
            double deltaX = localX - center, deltaY = localY - center;
            return deltaX * deltaX + deltaY * deltaY <= radius * radius;
        }
        // For ROUNDED the corners use radius max(5, size/7) minus margin. The point is clamped
        // into the inner rectangle whose corners are the arc centres, and kept if it lies within
        // radius of that nearest point. With size 96 and margin 0 the radius is about 13.71, so
        // corner point (0, 0) is about 19.4 away and falls outside.
        double radius = Math.max(1, Math.max(5.0, size / 7.0) - margin);
        double left = margin + radius, right = size - margin - radius;
        double top = margin + radius, bottom = size - margin - radius;
        double nearestX = Math.max(left, Math.min(right, localX));
        double nearestY = Math.max(top, Math.min(bottom, localY));
        double deltaX = localX - nearestX, deltaY = localY - nearestY;
        return deltaX * deltaX + deltaY * deltaY <= radius * radius;
    }

    /**
     * Returns how many pixels to skip at each end of a row so drawing follows the shape; SQUARE
     * never skips any. The circle case measures from the middle pixel centre, (size - 1) / 2.
     */
    public int getRowInset(int row, int size) {
        if (minimapShape == MinimapShape.SQUARE) return 0;
        double center = (size - 1) / 2.0;
        if (minimapShape == MinimapShape.CIRCLE) {
            double deltaY = row - center;
            double horizontal = Math.sqrt(Math.max(0.0, center * center - deltaY * deltaY));
            return Math.max(0, (int) Math.ceil(center - horizontal));
        }
        // Rows between the top and bottom corner bands need no inset. For size 96 the radius is
        // 13, so rows 13 to 82 return 0. Row 0 uses corner centre 12.5 and horizontal sqrt(169 -
        // 156.25), about 3.57, giving an inset of ceil(9.43) = 10.
        int radius = Math.max(5, size / 7);
        if (row >= radius && row < size - radius) return 0;
        double cornerCenterY = row < radius ? radius - 0.5 : size - radius - 0.5;
        double deltaY = row - cornerCenterY;
        double horizontal = Math.sqrt(Math.max(0.0, radius * radius - deltaY * deltaY));
        return Math.max(0, (int) Math.ceil(radius - horizontal));
    }

    /**
     * A missing file, an empty file (for which Gson returns null) or any read or parse error all
     * yield defaults, so a broken config never stops startup. Only a successfully parsed object
     * goes through sanitize().
     */
    private static ClientMapSettings load() {
        if (!Files.exists(CONFIG_FILE)) return new ClientMapSettings();
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            ClientMapSettings loaded = GSON.fromJson(reader, ClientMapSettings.class);
            if (loaded == null) return new ClientMapSettings();
            loaded.sanitize();
            return loaded;
        } catch (Exception exception) {
            System.err.println("[Mapamundi] No se pudo leer " + CONFIG_FILE + ": " + exception.getMessage());
            return new ClientMapSettings();
        }
    }

    /**
     * Repairs values the JSON may have left invalid. Null enum fields go back to their defaults,
     * and the custom size and opacity are clamped and snapped the same way their setters do it.
     */
    private void sanitize() {
        if (minimapSize == null) minimapSize = MinimapSize.MEDIUM;
        if (minimapPosition == null) minimapPosition = MinimapPosition.TOP_LEFT;
        if (minimapShape == null) minimapShape = MinimapShape.SQUARE;
        if (minimapDisplayMode == null) minimapDisplayMode = MinimapDisplayMode.BORDERLESS;
        setCustomMinimapSizePixels(customMinimapSizePixels);
        opacityPercent = Math.max(25, Math.min(100, opacityPercent));
    }

    public enum MinimapDisplayMode {
        BORDERLESS("screen.mapamundi.settings.value.borderless"),
        BORDERED("screen.mapamundi.settings.value.bordered");

        private final String translationKey;

        MinimapDisplayMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public MinimapDisplayMode next() {
            // There are only two modes, so next() just flips between them.
            return this == BORDERLESS ? BORDERED : BORDERLESS;
        }
    }

    /**
     * Gson saves each enum by constant name. Reordering constants changes only the cycling order,
     * while renaming one makes older files load it as null for sanitize() to replace.
     */
    public enum MinimapSize {
        SMALL(80, "screen.mapamundi.settings.value.small"),
        MEDIUM(96, "screen.mapamundi.settings.value.medium"),
        LARGE(128, "screen.mapamundi.settings.value.large"),
        CUSTOM(96, "screen.mapamundi.settings.value.custom");

        private final int pixels;
        private final String translationKey;

        MinimapSize(int pixels, String translationKey) {
            this.pixels = pixels;
            this.translationKey = translationKey;
        }

        public int getPixels() {
            return pixels;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public MinimapSize next() {
            MinimapSize[] values = values();
            // The index wraps from the last constant back to the first, so the cycle follows
            // declaration order: SMALL, MEDIUM, LARGE, CUSTOM, then SMALL again.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum MinimapPosition {
        TOP_LEFT("screen.mapamundi.settings.value.top_left"),
        TOP_RIGHT("screen.mapamundi.settings.value.top_right"),
        BOTTOM_LEFT("screen.mapamundi.settings.value.bottom_left"),
        BOTTOM_RIGHT("screen.mapamundi.settings.value.bottom_right");

        private final String translationKey;

        MinimapPosition(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public MinimapPosition next() {
            MinimapPosition[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum MinimapShape {
        SQUARE("screen.mapamundi.settings.value.square"),
        ROUNDED("screen.mapamundi.settings.value.rounded"),
        CIRCLE("screen.mapamundi.settings.value.circle");

        private final String translationKey;

        MinimapShape(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public MinimapShape next() {
            MinimapShape[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }
}
