// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = new Block("air", Shapes.empty(), false, false, 0, 0, -1);
    public static final Block STONE = new Block("stone", Shapes.block(), true, false, 0xFF7F7F7F, 1, -1);
    public static final Block GRASS_BLOCK = new Block("grass_block", Shapes.block(), true, false, 0xFF939393, 1, 0xFF79C05A);
    public static final Block SAND = new Block("sand", Shapes.block(), true, false, 0xFFDBCFA3, 1, -1);
    public static final Block WATER = new LiquidBlock("water", 0xFFB0B0B0, 0xFF3F76E4);
    public static final Block OAK_LEAVES = new Block("oak_leaves", Shapes.block(), false, true, 0xFF8C8C8C, 1, 0xFF48B518);
    public static final Block GLASS = new Block("glass", Shapes.block(), false, false, 0x30DCEBF0, 1, -1);
    public static final Block OAK_SLAB = new Block("oak_slab", Shapes.box(0, 0, 0, 1, 0.5, 1), false, false, 0xFFA2834F, 0.5, -1);
    public static final Block BARRIER = new Block("barrier", Shapes.block(), false, false, 0, 0, -1);
    public static final Block LIGHT = new Block("light", Shapes.empty(), false, false, 0, 0, -1);
    public static final Block STRUCTURE_VOID = new Block("structure_void", Shapes.empty(), false, false, 0, 0, -1);
    public static final List<Block> ALL = List.of(AIR, STONE, GRASS_BLOCK, SAND, WATER, OAK_LEAVES, GLASS, OAK_SLAB, BARRIER, LIGHT, STRUCTURE_VOID);

    private Blocks() {}

    /**
     * Looks up only these eleven blocks and throws on an unknown name, while Minecraft's block
     * registry, a defaulted one, gives air for an unknown id.
     */
    public static Block byName(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
        return ALL.stream().filter(block -> block.name.equals(plain)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown block " + name));
    }
}
