// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public final class LiquidBlock extends Block {
    public LiquidBlock(String name, int spriteColor, int tint) {
        super(name, Shapes.empty(), false, false, spriteColor, 8.0 / 9.0, tint);
    }

    @Override
    public boolean isFluid() { return true; }
}
