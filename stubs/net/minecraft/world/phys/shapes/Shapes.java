// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    public static VoxelShape empty() { return new VoxelShape(List.of()); }

    public static VoxelShape block() { return box(0, 0, 0, 1, 1, 1); }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /**
     * Keeps both box lists as they are, overlaps included, where Minecraft joins them into one
     * voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new VoxelShape(boxes);
    }

    /** True when the boxes cover the whole unit cube (checked on an 8-step grid). */
    public static boolean coversBlock(VoxelShape shape) {
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) for (int z = 0; z < 8; z++) {
            double px = (x + 0.5) / 8, py = (y + 0.5) / 8, pz = (z + 0.5) / 8;
            boolean inside = false;
            for (AABB b : shape.toAabbs()) {
                inside |= px >= b.minX && px <= b.maxX && py >= b.minY && py <= b.maxY && pz >= b.minZ && pz <= b.maxZ;
            }
            if (!inside) return false;
        }
        return true;
    }
}
