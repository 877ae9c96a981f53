/*
 * Immutable bundle of a block's rasterizable faces, particle sampler and tint indices.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.Rasterizer;

import java.util.List;

public record BakedFluidModel(List<Rasterizer.Triangle> faces, Rasterizer.TextureSampler particle, int[] tintIndices) { }
