// Stand-in for the game's AbstractTexture: something blit can sample; here it holds an uploaded java.awt image.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    protected BufferedImage uploaded;
    protected boolean closed;

    /** The pixels last uploaded, or null when nothing is uploaded or the texture is closed. */
    public BufferedImage image() {
        return closed ? null : uploaded;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        uploaded = null;
    }
}
