/*
 * Finds the Palette for a block state at a position, built by QuadModel from the block's cached
 * model, its tint colors and an optional fluid layer. Results are memoized in an access-ordered
 * map capped at 2048 entries. The key holds every input passed to the build. The whole map is
 * dropped whenever BlockModelCache reports a new version, so palettes from replaced models are not
 * reused.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.Palette;
import dev.melrenex.core.QuadModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockQuadCache {
    /**
     * Stands in for a fetched model when BlockFilter reports the state as empty.
     */
    private static final CachedModel EMPTY_MODEL = new CachedModel(List.of(), null, new int[0]);
    /**
     * Tints are a List so keys compare by value; an array would compare by identity.
     */
    private record CacheKey(CachedModel model, List<Integer> tints, Palette ground,
                            CachedModel fluid, int fluidTint, double fluidHeight) {}
    /**
     * Access order lets the first iterated key be the least recently used one.
     */
    private final LinkedHashMap<CacheKey, Palette> cache = new LinkedHashMap<>(128, 0.75F, true);
    private long lastVersion = -1L;
    public Palette paletteFor(Minecraft client, BlockState state, BlockPos position, Palette fallback) {
        // States the filter rejects return the fallback without touching the cache.
        if (!BlockFilter.matches(state)) return fallback;
        CachedModel model = BlockFilter.isEmptyModel(state) ? EMPTY_MODEL
                : BlockModelCache.getCachedModel(client, state, position);
        if (lastVersion != BlockModelCache.getCacheVersion()) {
            cache.clear();
            lastVersion = BlockModelCache.getCacheVersion();
        }
        // Tints are part of the key and depend on position, so they are computed on every call,
        // hits included.
        List<Integer> tints = new ArrayList<>(model.tintIndices().length);
        for (int index : model.tintIndices()) {
            tints.add(BlockModelCache.getBlockTint(client, state, position, index));
        }
        CachedModel fluidModel = BlockModelCache.getFluidModel(client, state, position);
        int fluidTint = fluidModel == null ? -1
                : BlockModelCache.getFluidTint(client, state, position);
        boolean hasFluid = !state.getFluidState().isEmpty();
        double fluidHeight = !hasFluid ? 0.0
                : state.getFluidState().getHeight(client.level, position);
        CacheKey key = new CacheKey(model, List.copyOf(tints), fallback,
                fluidModel, fluidTint, fluidHeight);
        Palette cached = cache.get(key);
        if (cached != null) return cached;
        // Maps a requested tint index to the color computed for it by its position in tintIndices;
        // an unknown index gives -1.
        Palette palette = QuadModel.build(model.faces(),
                tintIndex -> {
                    for (int i = 0; i < model.tintIndices().length; i++) {
                        if (model.tintIndices()[i] == tintIndex) return tints.get(i);
                    }
                    return -1;
                },
                model.particle(),
                BlockModelCache.getBlockTint(client, state, position, 0),
                fallback,
                !hasFluid ? null : new QuadModel.FluidLayer(
                        fluidModel == null ? (u, v) -> 0xFF26322C : fluidModel.particle(),
                        fluidTint,
                        fluidHeight));
        // At 2048 entries, the least recently used key is removed before the insert.
        if (cache.size() >= 2_048) cache.remove(cache.keySet().iterator().next());
        cache.put(key, palette);
        return palette;
    }
}
