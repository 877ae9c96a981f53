// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Collects one frame: the pose applies to what is drawn, and texts and blits are recorded. */
public final class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;
    public final List<String> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack pose() { return pose; }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    private Vector2f at(float x, float y) { return pose.transformPosition(x, y, new Vector2f()); }

    /**
     * Empty here, as are outline and the two scissor calls below, so nothing is recorded or
     * clipped; the game fills the rectangle, draws the border and clips later drawing to the box.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f p = at(x, y);
        drawn.add(String.format("text %d %d %s", Math.round(p.x), Math.round(p.y), text));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        Vector2f p = at(x0, y0);
        Vector2f q = at(x1, y1);
        drawn.add(String.format("blit %s %d %d %d %d", texture, Math.round(p.x), Math.round(p.y),
                Math.round(q.x - p.x), Math.round(q.y - p.y)));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, DefaultTooltipPositioner positioner,
                                       int x, int y, boolean focused) {
        lines.forEach(line -> drawn.add(String.format("tooltip %d %d %s", x, y, line.text())));
    }
}
