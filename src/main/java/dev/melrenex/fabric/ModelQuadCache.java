/*
 * Turns block and fluid models into lists of rasterizer triangles with texture samplers, caching
 * the results in one shared access-ordered map. refreshCacheVersion watches a model object on the
 * client and, when its identity changes, clears the cache and bumps a version that callers compare
 * to know when to redraw. The colour helpers pick between Fabric fluid render handlers and the
 * client's block colours for tinting.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.Rasterizer;
import dev.melrenex.fabric.mixin.SpriteContentsAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5611;
import net.minecraft.class_5819;
import net.minecraft.class_7764;
import net.minecraft.class_777;

import org.joml.Vector3fc;

public final class ModelQuadCache {
    /**
     * One shared random, reseeded per position before each model query, so variant choice depends
     * only on state and position.
     */
    private static final class_5819 random = class_5819.method_43049(0L);
    /**
     * Access order is true, so the first key is always the least recently used entry, the one
     * evicted at 512 entries.
     */
    private static final LinkedHashMap<Object, BakedFluidModel> modelCache = new LinkedHashMap<>(128, 0.75f, true);
    private static Object lastModel;
    private static long cacheVersion;

    public static long getCacheVersion() { return cacheVersion; }

    public static long refreshCacheVersion(class_310 client) {
        class_1087 model = client.method_1554().method_68046();
        // Compared by identity: any replaced model object invalidates every cached entry.
        if (model != lastModel) {
            lastModel = model;
            modelCache.clear();
            cacheVersion++;
        }
        return cacheVersion;
    }

    public static BakedFluidModel getBlockModel(class_310 client, class_2680 state, class_2338 pos) {
        refreshCacheVersion(client);
        // Fluid blocks use the fluid handler's sprite when one exists and fall back to the regular
        // block model otherwise.
        if (state.method_26204() instanceof class_2404) {
            BakedFluidModel fluid = getFluidModel(client, state, pos);
            if (fluid != null) return fluid;
        }
        class_1087 model = client.method_1541().method_3349(state);
        List<class_10889> parts = new ArrayList<>();
        random.method_43052(state.method_26190(pos));
        model.method_68513(random, parts);
        // Keyed by model and the parts chosen for this seed, so positions picking the same variant
        // share one baked result.
        ModelKey key = new ModelKey(model, List.copyOf(parts));
        BakedFluidModel cached = modelCache.get(key);
        if (cached != null) return cached;

        List<Rasterizer.Triangle> faces = new ArrayList<>();
        Set<Integer> tintIndices = new TreeSet<>();
        // Tint index 0 is always included; the TreeSet yields the indices in ascending order
        // without duplicates.
        tintIndices.add(0);
        for (class_10889 part : parts) {
            addQuads(part.method_68509(null), faces, tintIndices);
            for (class_2350 direction : class_2350.values()) {
                // Each part's unculled quads plus its quads for every direction except field_11033
                // are collected; addQuads also drops quads facing field_11033.
                if (direction != class_2350.field_11033) addQuads(part.method_68509(direction), faces, tintIndices);
            }
        }
        BakedFluidModel baked = new BakedFluidModel(List.copyOf(faces), createParticleSampler(model.method_68511()), tintIndices.stream().mapToInt(Integer::intValue).toArray());
        // The 512-entry cap is enforced only here, not on the computeIfAbsent insertion made by
        // getFluidModel.
        if (modelCache.size() >= 512) modelCache.remove(modelCache.keySet().iterator().next());
        modelCache.put(key, baked);
        return baked;
    }

    private static void addQuads(List<class_777> quads, List<Rasterizer.Triangle> out, Set<Integer> tintIndices) {
        for (class_777 quad : quads) {
            if (quad.comp_3723() == class_2350.field_11033) continue;
            class_1058 sprite = quad.comp_3724();
            int tintIndex = quad.comp_3722();
            if (tintIndex >= 0) tintIndices.add(tintIndex);
            Rasterizer.Vertex[] vertices = new Rasterizer.Vertex[4];
            for (int i=0;i<4;i++) {
                Vector3fc position = quad.method_76648(i);
                long uv = quad.method_76649(i);
                // UVs are rescaled from atlas coordinates to the sprite's own 0..1 range: with u0
                // 0.25 and u1 0.5, an atlas u of 0.375 becomes 0.5.
                vertices[i] = new Rasterizer.Vertex(position.x(), position.y(), position.z(),
                        (class_5611.method_76641(uv)-sprite.method_4594())/(sprite.method_4577()-sprite.method_4594()),
                        (class_5611.method_76642(uv)-sprite.method_4593())/(sprite.method_4575()-sprite.method_4593()));
            }
            // Each quad becomes one Triangle holding all four vertices, with a sampler for its own
            // sprite and its raw tint index.
            out.add(new Rasterizer.Triangle(vertices[0], vertices[1], vertices[2], vertices[3], createParticleSampler(sprite), tintIndex));
        }
    }

    public static Rasterizer.TextureSampler createParticleSampler(class_1058 sprite) {
        class_7764 contents = sprite.method_45851();
        class_1011 image = ((SpriteContentsAccess) contents).atlas$image();
        int frameWidth = contents.method_45807();
        int frameHeight = contents.method_45815();
        // Uses the first index from method_45817, else 0, clamped to the frames the image holds: a
        // 16x64 image with 16x16 frames holds 4, indices 0..3.
        int frame = Math.clamp(contents.method_45817().findFirst().orElse(0), 0, Math.max(0, image.method_4307() / frameWidth * (image.method_4323() / frameHeight) - 1));
        // Frames are laid out row-major across the image width; in the 16x64 example, frame 2
        // starts at (0, 32).
        int originX = frame % Math.max(1, image.method_4307() / frameWidth) * frameWidth;
        int originY = frame / Math.max(1, image.method_4307() / frameWidth) * frameHeight;
        return (u, v) -> {
            // u is scaled to the frame and clamped, so u = 1.0 reads the last column instead of
            // stepping into the next frame.
            int x = originX + Math.clamp((int)(u * frameWidth), 0, frameWidth - 1);
            int y = originY + Math.clamp((int)(v * frameHeight), 0, frameHeight - 1);
            return image.method_61940(x, y);
        };
    }

    public static BakedFluidModel getFluidModel(class_310 client, class_2680 state, class_2338 pos) {
        if (state.method_26227().method_15769()) return null;
        refreshCacheVersion(client);
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(state.method_26227().method_15772());
        if (handler == null) return null;
        class_1058[] sprites = handler.getFluidSprites(client.field_1687, pos, state.method_26227());
        if (sprites == null || sprites.length == 0 || sprites[0] == null) return null;
        // Fluid models are keyed by their first sprite, carry no faces and hold only a particle
        // sampler with tint index 0.
        return modelCache.computeIfAbsent(sprites[0], ignored -> new BakedFluidModel(List.of(), createParticleSampler(sprites[0]), new int[]{0}));
    }

    public static int getFluidColor(class_310 client, class_2680 state, class_2338 pos) {
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(state.method_26227().method_15772());
        // -1 is returned when no handler is registered for the fluid.
        return handler == null ? -1 : handler.getFluidColor(client.field_1687, pos, state.method_26227());
    }

    public static int getBlockColor(class_310 client, class_2680 state, class_2338 pos, int tintIndex) {
        if (state.method_26204() instanceof class_2404) return getFluidColor(client, state, pos);
        return client.method_1505().method_1697(state, client.field_1687, pos, tintIndex);
    }

    private record ModelKey(Object model, List<?> parts) { }
}
