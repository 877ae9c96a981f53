// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record BakedQuad(Direction direction, MaterialInfo materialInfo, Vector3fc[] positions, long[] uvs) {
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {}

    /** The upward face at the given height over the whole block, corners in order around it. */
    public static BakedQuad top(double height, TextureAtlasSprite sprite, int tintIndex) {
        float y = (float) height;
        return new BakedQuad(Direction.UP, new MaterialInfo(sprite, tintIndex),
                new Vector3fc[] {new Vector3f(0, y, 0), new Vector3f(0, y, 1), new Vector3f(1, y, 1), new Vector3f(1, y, 0)},
                new long[] {UVPair.pack(0, 0), UVPair.pack(0, 1), UVPair.pack(1, 1), UVPair.pack(1, 0)});
    }

    public Vector3fc position(int vertex) { return positions[vertex]; }

    public long packedUV(int vertex) { return uvs[vertex]; }
}
