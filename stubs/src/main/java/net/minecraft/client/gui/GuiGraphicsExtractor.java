// Stand-in for the game's GuiGraphicsExtractor: draws GUI fills, text, textures and items into a java.awt image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final java.awt.Font AWT_FONT = findAwtFont();
    /** Internal hook: hears each text as it is drawn (the host's screentext action); default ignores it. */
    public static java.util.function.Consumer<String> TEXT_SINK = text -> {};

    private final BufferedImage target;
    private final Graphics2D graphics;
    private final int guiScale;
    private final TextureManager textures;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<Rectangle> scissorStack = new ArrayDeque<>();
    private List<String> deferredTooltip;
    private int deferredTooltipX;
    private int deferredTooltipY;

    public GuiGraphicsExtractor(BufferedImage target, int guiScale, TextureManager textures) {
        this.target = target;
        this.guiScale = Math.max(1, guiScale);
        this.textures = textures;
        this.graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    public int guiWidth() {
        return target.getWidth() / guiScale;
    }

    public int guiHeight() {
        return target.getHeight() / guiScale;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    // ---- fills ----

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) {
            return;
        }
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2);
        int maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) {
            return;
        }
        applyState();
        graphics.setColor(new Color(color, true));
        graphics.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
    }

    // ---- scissor ----

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle device = deviceBounds(x1, y1, x2, y2);
        Rectangle current = scissorStack.peek();
        if (current != null) {
            device = device.intersection(current);
            if (device.width < 0 || device.height < 0) {
                device = new Rectangle(device.x, device.y, 0, 0);
            }
        }
        scissorStack.push(device);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.pop();
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        TEXT_SINK.accept(text);
        // The font argument is ignored. Each visible code point takes a fixed 6 px cell in a
        // system monospaced face, or a hollow box when none renders. A section sign and its code
        // are skipped rather than applied. The game instead draws its own glyphs and honours those
        // formatting codes.
        if (shadow) {
            drawString(text, x + 1, y + 1, shadowColor(color));
        }
        drawString(text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        // Only the component's root colour is used, so parts with other colours and any bold,
        // italic or other style flags all draw the same here, unlike in the game.
        text(font, text.getString(), x, y, styledColor(text.getStyle(), color), shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        text(font, text.text(), x, y, styledColor(text.style(), color), shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    // ---- tooltips (drawn last, on top of everything) ----

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setComponentTooltipForNextFrame(font, List.of(text), x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        List<String> strings = new ArrayList<>();
        for (Component line : lines) {
            // Only the plain text of each tooltip line is kept, so styles and colours are dropped
            // and every line draws white, unlike the game's tooltips.
            strings.addAll(List.of(line.getString().split("\n", -1)));
        }
        deferredTooltip = strings;
        deferredTooltipX = x;
        deferredTooltipY = y;
    }

    /** Draws the pending tooltip above everything, without pose or scissor. */
    public void extractDeferredElements() {
        if (deferredTooltip == null || deferredTooltip.isEmpty()) {
            return;
        }
        Deque<Rectangle> savedScissor = new ArrayDeque<>(scissorStack);
        scissorStack.clear();
        pose.pushMatrix();
        pose.identity();
        int textWidth = 0;
        for (String line : deferredTooltip) {
            textWidth = Math.max(textWidth, Font.visibleLength(line) * Font.CHAR_WIDTH);
        }
        int boxHeight = deferredTooltip.size() * 10 - 2;
        int x = deferredTooltipX + 12;
        int y = deferredTooltipY - 12;
        if (x + textWidth + 4 > guiWidth()) {
            x = Math.max(4, deferredTooltipX - 16 - textWidth);
        }
        y = Math.max(4, Math.min(y, guiHeight() - boxHeight - 4));
        fill(x - 3, y - 4, x + textWidth + 3, y + boxHeight + 4, 0xF0100010);
        fill(x - 4, y - 3, x + textWidth + 4, y + boxHeight + 3, 0xF0100010);
        fill(x - 3, y - 3, x + textWidth + 3, y - 2, 0xFF5000FF);
        fill(x - 3, y + boxHeight + 2, x + textWidth + 3, y + boxHeight + 3, 0xFF28007F);
        fill(x - 3, y - 2, x - 2, y + boxHeight + 2, 0xFF5000FF);
        fill(x + textWidth + 2, y - 2, x + textWidth + 3, y + boxHeight + 2, 0xFF28007F);
        int lineY = y;
        for (String line : deferredTooltip) {
            text(null, line, x, lineY, 0xFFFFFFFF, true);
            lineY += 10;
        }
        pose.popMatrix();
        scissorStack.addAll(savedScissor);
        deferredTooltip = null;
    }

    // ---- textures ----

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    /**
     * Draws the texture region (u, v, uWidth, vHeight), given in a texture of textureWidth x textureHeight units,
     * stretched over (x, y, width, height), tinted by color (ARGB, multiplied).
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        // The pipeline argument is ignored and every blit blends source-over, whereas the game
        // draws with the given pipeline's shader and blend mode.
        if (width <= 0 || height <= 0 || textureWidth <= 0 || textureHeight <= 0 || (color >>> 24) == 0) {
            return;
        }
        AbstractTexture tex = textures.getTexture(texture);
        BufferedImage image = tex == null ? null : tex.image();
        // A texture the manager gives no image for draws nothing here, whereas the game draws its
        // missing-texture pattern in its place.
        if (image == null) {
            return;
        }
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        int srcX1 = clamp((int) Math.round(u * sx), 0, image.getWidth());
        int srcY1 = clamp((int) Math.round(v * sy), 0, image.getHeight());
        int srcX2 = clamp((int) Math.round((u + uWidth) * sx), 0, image.getWidth());
        int srcY2 = clamp((int) Math.round((v + vHeight) * sy), 0, image.getHeight());
        if (srcX2 <= srcX1 || srcY2 <= srcY1) {
            return;
        }
        BufferedImage source = image.getSubimage(srcX1, srcY1, srcX2 - srcX1, srcY2 - srcY1);
        if (color != 0xFFFFFFFF) {
            source = tint(source, color);
        }
        applyState();
        graphics.drawImage(source, x, y, x + width, y + height, 0, 0, source.getWidth(), source.getHeight(), null);
    }

    // ---- items ----

    /** Draws an item as its PNG (assets/<ns>/textures/item/<path>.png) if present, else a 16x16 box in a colour from its id. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String key = id == null ? String.valueOf(stack.getItem()) : id.toString();
        if (id != null) {
            Identifier png = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
            AbstractTexture tex = textures.getTexture(png);
            if (tex instanceof TextureManager.ResourceTexture resource && !resource.isMissing()) {
                BufferedImage image = tex.image();
                blit(null, png, x, y, 0, 0, 16, 16, image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight(), 0xFFFFFFFF);
                return;
            }
        }
        // The game renders the item's model, with block items in 3D and enchantment glint. This
        // stub has only a flat PNG or, failing that, a coloured box marked with the first letter
        // of the id's path.
        int color = itemColor(key);
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | darker(color));
        fill(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | color);
        String path = id == null ? key : id.getPath();
        String letter = path.isEmpty() ? "?" : path.substring(0, 1).toUpperCase();
        drawString(letter, x + 5, y + 4, 0xFF000000 | darker(darker(color)));
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn here, while the game's version also draws the durability bar and
        // the cooldown overlay.
        if (stack != null && !stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            text(font, count, x + 17 - Font.visibleLength(count) * Font.CHAR_WIDTH, y + 9, 0xFFFFFFFF, true);
        }
    }

    public static int itemColor(String id) {
        int hash = id.hashCode() * 0x9E3779B1;
        float hue = ((hash >>> 8) & 0xFFFF) / 65536.0F;
        return Color.HSBtoRGB(hue, 0.55F, 0.85F) & 0xFFFFFF;
    }

    public void close() {
        graphics.dispose();
    }

    // ---- internals ----

    private void drawString(String text, int x, int y, int color) {
        if ((color >>> 24) == 0) {
            return;
        }
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            if (!Character.isWhitespace(cp) && !Character.isISOControl(cp)) {
                drawGlyph(cp, cx, y, color);
            }
            cx += Font.CHAR_WIDTH;
        }
    }

    private void drawGlyph(int codepoint, int x, int y, int color) {
        if (AWT_FONT != null && AWT_FONT.canDisplay(codepoint)) {
            applyState();
            graphics.setColor(new Color(color, true));
            graphics.setFont(AWT_FONT);
            graphics.drawString(Character.toString(codepoint), (float) x, (float) y + 7.0F);
            return;
        }
        // A hollow 5x7 box stands for the glyph.
        fill(x, y, x + 5, y + 1, color);
        fill(x, y + 6, x + 5, y + 7, color);
        fill(x, y + 1, x + 1, y + 6, color);
        fill(x + 4, y + 1, x + 5, y + 6, color);
    }

    private void applyState() {
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(poseTransform());
        graphics.setTransform(transform);
        Rectangle clip = scissorStack.peek();
        if (clip == null) {
            graphics.setClip(null);
        } else {
            graphics.setTransform(new AffineTransform());
            graphics.setClip(clip);
            graphics.setTransform(transform);
        }
    }

    private AffineTransform poseTransform() {
        return new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21());
    }

    /** Device-pixel bounds of a GUI rectangle after the current pose. */
    private Rectangle deviceBounds(int x1, int y1, int x2, int y2) {
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(poseTransform());
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int[] corner : new int[][] {{x1, y1}, {x2, y1}, {x1, y2}, {x2, y2}}) {
            Point2D p = transform.transform(new Point2D.Double(corner[0], corner[1]), null);
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return new Rectangle(left, top, Math.max(0, (int) Math.ceil(maxX) - left), Math.max(0, (int) Math.ceil(maxY) - top));
    }

    private static int styledColor(Style style, int color) {
        Integer styleColor = style == null ? null : style.getColor();
        return styleColor == null ? color : (color & 0xFF000000) | (styleColor & 0xFFFFFF);
    }

    private static int shadowColor(int color) {
        return (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
    }

    private static int darker(int rgb) {
        int r = ((rgb >> 16) & 0xFF) * 3 / 4;
        int g = ((rgb >> 8) & 0xFF) * 3 / 4;
        int b = (rgb & 0xFF) * 3 / 4;
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static BufferedImage tint(BufferedImage source, int color) {
        float a = ((color >>> 24) & 0xFF) / 255.0F;
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int yy = 0; yy < source.getHeight(); yy++) {
            for (int xx = 0; xx < source.getWidth(); xx++) {
                int p = source.getRGB(xx, yy);
                int pa = Math.round(((p >>> 24) & 0xFF) * a);
                int pr = Math.round(((p >> 16) & 0xFF) * r);
                int pg = Math.round(((p >> 8) & 0xFF) * g);
                int pb = Math.round((p & 0xFF) * b);
                out.setRGB(xx, yy, (pa << 24) | (pr << 16) | (pg << 8) | pb);
            }
        }
        return out;
    }

    private static java.awt.Font findAwtFont() {
        if (Boolean.getBoolean("standin.boxText")) {
            return null;
        }
        try {
            if (GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames().length == 0) {
                return null;
            }
            java.awt.Font font = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
            BufferedImage probe = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = probe.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString("A", 1, 9);
            g.dispose();
            for (int yy = 0; yy < 12; yy++) {
                for (int xx = 0; xx < 12; xx++) {
                    if (probe.getRGB(xx, yy) != 0) {
                        return font;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
