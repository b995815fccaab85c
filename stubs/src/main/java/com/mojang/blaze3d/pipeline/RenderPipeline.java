// Stand-in for the game's RenderPipeline: only a named marker passed to blit; nothing is rendered by GPU here.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + name + "]";
    }
}
