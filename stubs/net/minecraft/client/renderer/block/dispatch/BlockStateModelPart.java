// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public record BlockStateModelPart(List<BakedQuad> quads) {
    /** Culled quads face their direction; there are no unculled ones (null). */
    public List<BakedQuad> getQuads(Direction direction) {
        return direction == null ? List.of() : quads.stream().filter(q -> q.direction() == direction).toList();
    }
}
