/*
 * Holds a block's faces, particle sampler and sorted tint indices.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.QuadModel;

import java.util.List;

public record CachedModel(List<QuadModel.Face> faces, QuadModel.Sampler particle, int[] tintIndices) {}
