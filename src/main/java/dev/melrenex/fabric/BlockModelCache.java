/*
 * Turns block and fluid models into flat face lists whose texture samplers read sprite pixels
 * straight from their images, and keeps the results in one shared cache. checkVersion compares the
 * current model set by identity. When it changes, checkVersion empties the cache and bumps a
 * version counter that callers poll to learn that their derived data is stale. getCachedModel
 * sends liquid blocks to getFluidModel first. Otherwise it picks model parts with a
 * position-seeded random, builds faces from every quad not facing down, and stores the result
 * under the model plus its chosen parts. Tint lookups return -1 when no tint source applies.
 */
package dev.melrenex.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import dev.melrenex.core.QuadModel;
import dev.melrenex.fabric.mixin.SpriteContentsAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

public final class BlockModelCache {
    /**
     * Key equality covers the model and the exact list of parts it chose, so two variants of one
     * model picked at different positions are cached apart.
     */
    private record CacheKey(Object model, List<?> parts) {}

    private static final RandomSource random = RandomSource.create(0);
    /**
     * The map is access-ordered, so iteration starts at the least recently read entry, and
     * getCachedModel relies on that for eviction. Fluid entries share this map, keyed by their
     * FluidModel.
     */
    private static final LinkedHashMap<Object, CachedModel> cache = new LinkedHashMap<>(128, 0.75f, true);
    private static Object lastModelSet;
    private static long cacheVersion;

    public static long getCacheVersion() { return cacheVersion; }

    /**
     * Returns the current version, first clearing the cache when the model set object differs from
     * the one last seen, as after a resource reload.
     */
    public static long checkVersion(Minecraft client) {
        BlockStateModelSet models = client.getModelManager().getBlockStateModelSet();
        if (models != lastModelSet) {
            lastModelSet = models;
            cache.clear();
            cacheVersion++;
        }
        return cacheVersion;
    }

    public static CachedModel getCachedModel(Minecraft client, BlockState state, BlockPos pos) {
        checkVersion(client);
        if (state.getBlock() instanceof LiquidBlock) {
            CachedModel fluid = getFluidModel(client, state, pos);
            if (fluid != null) return fluid;
        }

        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Seeding with the position's seed makes collectParts choose the same random variant for a
        // position on every call, which keeps the cache key stable.
        random.setSeed(state.getSeed(pos));
        model.collectParts(random, parts);
        CacheKey key = new CacheKey(model, List.copyOf(parts));
        CachedModel cached = cache.get(key);
        if (cached != null) return cached;

        List<QuadModel.Face> faces = new ArrayList<>();
        Set<Integer> tintIndices = new TreeSet<>();
        // Index 0 is always listed even when no quad is tinted; the TreeSet keeps the resulting
        // array sorted and free of duplicates.
        tintIndices.add(0);
        for (BlockStateModelPart part : parts) {
            // A null direction selects the quads not tied to a cull face. The DOWN list is skipped
            // below, and down-facing quads are dropped again in collectFaces.
            collectFaces(part.getQuads(null), faces, tintIndices);
            for (Direction direction : Direction.values()) {
                if (direction != Direction.DOWN) {
                    collectFaces(part.getQuads(direction), faces, tintIndices);
                }
            }
        }

        CachedModel result = new CachedModel(
                List.copyOf(faces),
                createSampler(model.particleMaterial().sprite()),
                tintIndices.stream().mapToInt(Integer::intValue).toArray()
        );
        // At 512 entries, the first key in access order is the least recently used one, and it is
        // removed before the new entry goes in.
        if (cache.size() >= 512) cache.remove(cache.keySet().iterator().next());
        cache.put(key, result);
        return result;
    }

    private static void collectFaces(List<BakedQuad> quads, List<QuadModel.Face> faces, Set<Integer> tintIndices) {
        for (BakedQuad quad : quads) {
            if (quad.direction() == Direction.DOWN) continue;
            TextureAtlasSprite sprite = quad.materialInfo().sprite();
            int tintIndex = quad.materialInfo().tintIndex();
            if (tintIndex >= 0) tintIndices.add(tintIndex);

            QuadModel.Vertex[] vertices = new QuadModel.Vertex[4];
            for (int i = 0; i < 4; i++) {
                Vector3fc position = quad.position(i);
                long packedUv = quad.packedUV(i);
                // Rescales atlas UVs to the sprite's own 0..1 range; for a sprite spanning u
                // 0.25..0.5, an atlas u of 0.375 becomes 0.5.
                float u = (UVPair.unpackU(packedUv) - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
                float v = (UVPair.unpackV(packedUv) - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
                vertices[i] = new QuadModel.Vertex(position.x(), position.y(), position.z(), u, v);
            }
            faces.add(new QuadModel.Face(
                    vertices[0], vertices[1], vertices[2], vertices[3],
                    createSampler(sprite), tintIndex
            ));
        }
    }

    public static QuadModel.Sampler createSampler(TextureAtlasSprite sprite) {
        SpriteContents contents = sprite.contents();
        NativeImage image = ((SpriteContentsAccess) contents).atlas$image();
        int spriteWidth = contents.width();
        int spriteHeight = contents.height();
        // Uses the first unique frame index, or 0 when that list is empty.
        int frameCount = contents.getUniqueFrames().isEmpty() ? 0 : contents.getUniqueFrames().getInt(0);
        // Clamps to the last frame the image holds: a 16x64 image with 16x16 sprites holds 4
        // frames, so indices run 0..3.
        frameCount = Math.clamp(frameCount, 0, Math.max(0, image.getWidth() / spriteWidth * (image.getHeight() / spriteHeight) - 1));
        // Frames are laid out left to right, then downward; in the 16x64 example, frame 2 starts
        // at x 0, y 32.
        int originX = (frameCount % Math.max(1, image.getWidth() / spriteWidth)) * spriteWidth;
        int originY = (frameCount / Math.max(1, image.getWidth() / spriteWidth)) * spriteHeight;
        // A u or v of 1.0 gives 16 on a 16-pixel sprite, which is clamped to pixel 15 so reads
        // stay inside the frame.
        return (u, v) -> image.getPixel(
                originX + Math.clamp((int) (u * spriteWidth), 0, spriteWidth - 1),
                originY + Math.clamp((int) (v * spriteHeight), 0, spriteHeight - 1)
        );
    }

    public static CachedModel getFluidModel(Minecraft client, BlockState state, BlockPos pos) {
        if (state.getFluidState().isEmpty()) return null;
        checkVersion(client);
        FluidModel model = client.getModelManager().getFluidStateModelSet().get(state.getFluidState());
        // Fluid models carry no faces here, only a still-texture sampler and tint index 0; this
        // insert does not apply the 512-entry limit.
        return cache.computeIfAbsent(model, ignored -> new CachedModel(
                List.of(), createSampler(model.stillMaterial().sprite()), new int[] {0}
        ));
    }

    /**
     * Returns -1 when the fluid model has no tint source, otherwise that source's colour for the
     * position in the client level.
     */
    public static int getFluidTint(Minecraft client, BlockState state, BlockPos pos) {
        BlockTintSource source = client.getModelManager().getFluidStateModelSet().get(state.getFluidState()).tintSource();
        return source == null ? -1 : source.colorInWorld(state, client.level, pos);
    }

    public static int getBlockTint(Minecraft client, BlockState state, BlockPos pos, int tintIndex) {
        // Liquid blocks ignore tintIndex and take the fluid's tint instead.
        if (state.getBlock() instanceof LiquidBlock) return getFluidTint(client, state, pos);
        BlockTintSource source = client.getBlockColors().getTintSource(state, tintIndex);
        return source == null ? -1 : source.colorInWorld(state, client.level, pos);
    }
}
