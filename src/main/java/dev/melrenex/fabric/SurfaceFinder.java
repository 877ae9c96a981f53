/*
 * Finds, for one block column of a chunk, the highest block worth mapping and the floor beneath
 * any see-through layers above it. findSurfaceY walks down until MapBlocks accepts a block.
 * findWaterFloorY descends from the surface over at most 32 blocks, jumping gaps with
 * findSurfaceY, until it meets a block treated as opaque by hasOpaqueShape.
 */
package dev.melrenex.fabric;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3481;

final class SurfaceFinder {
    private SurfaceFinder(){}

    static int findSurfaceY(class_2818 chunk, int x, int y, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339(x, y, z);
        int minY = chunk.method_31607();
        while (y >= minY && !MapBlocks.isMappableBlock(chunk.method_8320(pos))) pos.method_33098(--y);
        return y;
    }

    static int findWaterFloorY(class_310 client, class_2818 chunk, int x, int startY, int z) {
        int y = startY;
        // The descent stops 32 blocks below the start or at the chunk's minimum Y, whichever is
        // higher.
        while (y > Math.max(chunk.method_31607(), startY - 32)) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 state = chunk.method_8320(pos);
            // Stops on a block for which method_26215 is true, or on a mappable block that
            // hasOpaqueShape accepts.
            if (state.method_26215() || MapBlocks.isMappableBlock(state) && hasOpaqueShape(client, state, pos)) break;
            if (MapBlocks.isMappableBlock(chunk.method_8320(pos.method_10074()))) {
                y--;
                continue;
            }
            // skip over the gap to the next mappable block below
            int below = findSurfaceY(chunk, x, y - 1, z);
            if (below < chunk.method_31607()) break;
            y = below;
        }
        return y;
    }

    private static boolean hasOpaqueShape(class_310 client, class_2680 state, class_2338 pos) {
        // A block holding a non-empty fluid, or one carrying tag field_15503, is treated as opaque
        // without checking shapes.
        if (!state.method_26227().method_15769() || state.method_26164(class_3481.field_15503)) return true;
        if (!state.method_26225() && state.method_26220(client.field_1687, pos).method_1110()) return false;
        class_265 shape = state.method_26218(client.field_1687, pos);
        if (class_2248.method_9614(shape)) return true;
        class_265 filled = class_259.method_1073();
        for (class_238 box : (List<class_238>) (List) shape.method_1090())
            filled = class_259.method_1084(filled, class_259.method_1081(box.field_1323,0,box.field_1321,box.field_1320,1,box.field_1324));
        return class_2248.method_9614(filled);
    }
}
