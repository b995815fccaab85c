// Stand-in for the game's TextureManager: id -> texture; registered textures, else PNGs read from assets/<ns>/<path>.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The texture for an id: a registered one, else the PNG resource, else a magenta/black "missing" texture. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null || texture.isClosed()) {
            BufferedImage image = loadPng(id);
            texture = new ResourceTexture(image != null ? image : missingImage(), image == null);
            textures.put(id, texture);
        }
        return texture;
    }

    /**
     * Reads the PNG straight from the classpath under assets/<namespace>/<path>, so resource packs
     * play no part, unlike the game, which loads textures through its resource manager.
     */
    private static BufferedImage loadPng(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TextureManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            BufferedImage read = ImageIO.read(in);
            if (read == null) {
                return null;
            }
            BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.getGraphics().drawImage(read, 0, 0, null);
            return argb;
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage missingImage() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    /** A texture read from a resource (or the missing texture). */
    public static final class ResourceTexture extends AbstractTexture {
        private final boolean missing;

        ResourceTexture(BufferedImage image, boolean missing) {
            this.uploaded = image;
            this.missing = missing;
        }

        public boolean isMissing() {
            return missing;
        }
    }
}
