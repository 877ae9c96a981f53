// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id, texture); }

    public void release(Identifier id) { textures.remove(id); }

    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
