/*
 * Lets the player move and resize the minimap HUD by dragging a live preview of it. Rendering
 * undoes this screen's own scale with 1/ui, so the map is drawn in the window's GUI-scaled space.
 * The click and drag handlers multiply event coordinates by pixelScale, so hit tests use the same
 * space as computeLayout. A press near the bottom-right corner starts a resize, and a press inside
 * the map starts a move. Each drag step writes preferences and calls onPreferencesChanged, and
 * release clears both drag flags.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapLayout;
import dev.melrenex.fabric.AtlasClient;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public final class ArrangeScreen extends AtlasScreen {
    private boolean draggingBody;
    private boolean draggingHandle;
    private double grabOffsetX;
    private double grabOffsetY;
    private double dragStartX;
    private double dragStartY;
    private double startWidth;
    private double startLeft;
    private double startTop;
    private double startScale;

    public ArrangeScreen(AtlasClient client, Screen parent) {
        super(client, parent, "arrange");
    }

    private int screenWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    private int screenHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Converts this screen's coordinates into window GUI-scaled coordinates: a scaled width of 960
     * with a screen width of 480 gives 2.0.
     */
    private double pixelScale() { return (double) screenWidth() / width; }

    @Override
    protected void initLayout() {
        // Reset restores corner 0, margin 4, HUD scale 1 and size 148, and turns the custom
        // position off before notifying the client.
        addRenderableWidget(new MapButton(width / 2 - 155, height - 42, 150, 28, DrawHelper.text("reset_position"), () -> {
            atlasClient.preferences.customPosition = false;
            atlasClient.preferences.corner = 0;
            atlasClient.preferences.positionX = 0;
            atlasClient.preferences.positionY = 0;
            atlasClient.preferences.margin = 4;
            atlasClient.preferences.hudScale = 1;
            atlasClient.preferences.size = 148;
            atlasClient.onPreferencesChanged();
        }));
        addRenderableWidget(new MapButton(width / 2 + 5, height - 42, 150, 28, DrawHelper.text("done"), this::onClose));
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        double ui = pixelScale();
        MinimapLayout layout = atlasClient.hudRenderer.computeLayout(screenWidth(), screenHeight());
        // Scaling by 1/ui lets the map, outline and handle be drawn in the same space that
        // computeLayout measured for screenWidth and screenHeight.
        MatrixUtil.pushScaled(graphics, 0, 0, 1 / ui);
        atlasClient.hudRenderer.renderMap(graphics, screenWidth(), screenHeight());
        graphics.outline((int)layout.left() - 1, (int)layout.top() - 1, (int)layout.width() + 2, (int)layout.height() + 2, 0x88B7D8AC);
        // This 10x10 marker is centred on the bottom-right corner, where the 9-pixel resize hit
        // box in handleScaledClick lies.
        DrawHelper.fillRoundedRect(graphics, (int)(layout.left() + layout.width()) - 5, (int)(layout.top() + layout.height()) - 5, 10, 10, atlasClient.preferences.accent);
        MatrixUtil.pop(graphics);

        String hint = DrawHelper.text("arrange_hint");
        // The hint is capped at width - 40, so the panel (hintWidth + 20) keeps at least 10 pixels
        // clear on each side.
        int hintWidth = Math.min(width - 40, font.width(hint));
        DrawHelper.drawPanelWithShadow(graphics, width / 2 - hintWidth / 2 - 10, 15, hintWidth + 20, 34);
        TextHelper.drawWrapped(graphics, hint, width / 2 - hintWidth / 2, 19, hintWidth, 26, 0xFFE8ECE7);
        super.renderContent(graphics, mouseX, mouseY, delta);
    }

    @Override
    protected boolean handleScaledClick(MouseButtonEvent click, boolean doubleClick) {
        // Buttons get the click first, so pressing Reset or Done never starts a drag.
        if (super.handleScaledClick(click, doubleClick)) return true;
        // Only the primary button starts a drag.
        if (click.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        double mouseX = click.x() * pixelScale();
        double mouseY = click.y() * pixelScale();
        // The layout is recomputed on each press. The handle is tested first because its 18x18 box
        // overlaps the map's own rectangle, and a corner press would otherwise start a move.
        MinimapLayout layout = atlasClient.hudRenderer.computeLayout(screenWidth(), screenHeight());
        // The bottom-right corner is the resize handle
        if (Math.abs(mouseX - layout.left() - layout.width()) <= 9 && Math.abs(mouseY - layout.top() - layout.height()) <= 9) {
            draggingHandle = true;
            dragStartX = mouseX;
            dragStartY = mouseY;
            // Size, position and scale are recorded at press time, so every drag step is measured
            // from the press rather than added to the previous step.
            startWidth = atlasClient.preferences.size;
            startLeft = layout.left();
            startTop = layout.top();
            startScale = layout.scale();
            return true;
        }
        if (mouseX >= layout.left() && mouseX <= layout.left() + layout.width() && mouseY >= layout.top() && mouseY <= layout.top() + layout.height()) {
            draggingBody = true;
            // The grab offset keeps the point under the cursor fixed relative to the map while it
            // moves.
            grabOffsetX = mouseX - layout.left();
            grabOffsetY = mouseY - layout.top();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleScaledDrag(MouseButtonEvent click, double offsetX, double offsetY) {
        double mouseX = click.x() * pixelScale();
        double mouseY = click.y() * pixelScale();
        if (draggingHandle) {
            // The larger of the horizontal and vertical movement is divided by the layout scale to
            // get configured size units. For example, start 148, scale 2, 30 right and 10 down
            // gives growth 15, so (163 / 4) rounds to 41, which gives 164, clamped to 96..256.
            double configuredGrowth = Math.max(mouseX - dragStartX, mouseY - dragStartY) / startScale;
            atlasClient.preferences.size = Math.clamp(Math.round((startWidth + configuredGrowth) / 4) * 4, 96, 256);
            // The layout is recomputed with the new size, then the top-left recorded at press time
            // is passed to place as the target.
            MinimapLayout resized = atlasClient.hudRenderer.computeLayout(screenWidth(), screenHeight());
            MinimapLayout.place(atlasClient.preferences, screenWidth(), screenHeight(), resized, startLeft, startTop);
        } else if (draggingBody) {
            MinimapLayout current = atlasClient.hudRenderer.computeLayout(screenWidth(), screenHeight());
            // The target top-left is the cursor minus the grab offset.
            MinimapLayout.place(atlasClient.preferences, screenWidth(), screenHeight(), current, mouseX - grabOffsetX, mouseY - grabOffsetY);
        } else return super.handleScaledDrag(click, offsetX, offsetY);
        // Only the two drag branches reach this line; the fall-through branch has already returned
        // the superclass result.
        atlasClient.onPreferencesChanged();
        return true;
    }

    @Override
    protected boolean handleScaledRelease(MouseButtonEvent click) {
        // Both drags end here, when the button is released.
        draggingHandle = false;
        draggingBody = false;
        return super.handleScaledRelease(click);
    }
}
