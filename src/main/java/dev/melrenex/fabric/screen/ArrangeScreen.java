package dev.melrenex.fabric.screen;

import dev.melrenex.core.MapLayout;
import dev.melrenex.fabric.AtlasClient;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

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

    public ArrangeScreen(AtlasClient client, class_437 parent) {
        super(client, parent, "arrange");
    }

    private int screenWidth() { return field_22787.method_22683().method_4486(); }
    private int screenHeight() { return field_22787.method_22683().method_4502(); }
    /**
     * Ratio of window pixels to GUI units; mouse input is multiplied by it so all hit tests work
     * in window pixels.
     */
    private double pixelScale() { return (double) screenWidth() / field_22789; }

    @Override
    protected void initLayout() {
        // Resets position and size preferences to fixed defaults: corner 0, margin 4, scale 1,
        // size 148.
        method_37063(new MapButton(field_22789 / 2 - 155, field_22790 - 42, 150, 28, DrawHelper.text("reset_position"), () -> {
            atlasClient.preferences.customPosition = false;
            atlasClient.preferences.corner = 0;
            atlasClient.preferences.positionX = 0;
            atlasClient.preferences.positionY = 0;
            atlasClient.preferences.margin = 4;
            atlasClient.preferences.hudScale = 1;
            atlasClient.preferences.mapSize = 148;
            atlasClient.markActivity();
        }));
        method_37063(new MapButton(field_22789 / 2 + 5, field_22790 - 42, 150, 28, DrawHelper.text("done"), this::method_25419));
    }

    @Override
    protected void renderContent(class_332 graphics, int mouseX, int mouseY, float delta) {
        double ui = pixelScale();
        MapLayout layout = atlasClient.hud.layout(screenWidth(), screenHeight());
        // Drawing is scaled down by the pixel ratio so the HUD is shown in window pixels exactly
        // as in game.
        MatrixUtil.pushScaled(graphics, 0, 0, 1 / ui);
        atlasClient.hud.render(graphics, screenWidth(), screenHeight());
        graphics.method_73198((int)layout.left() - 1, (int)layout.top() - 1, (int)layout.width() + 2, (int)layout.height() + 2, -2001217364);
        DrawHelper.fillRoundedRect(graphics, (int)(layout.left() + layout.width()) - 5, (int)(layout.top() + layout.height()) - 5, 10, 10, atlasClient.preferences.accentColor);
        MatrixUtil.pop(graphics);

        String hint = DrawHelper.text("arrange_hint");
        int hintWidth = Math.min(field_22789 - 40, field_22793.method_1727(hint));
        DrawHelper.drawPanelWithShadow(graphics, field_22789 / 2 - hintWidth / 2 - 10, 15, hintWidth + 20, 34);
        TextHelper.drawWrapped(graphics, hint, field_22789 / 2 - hintWidth / 2, 19, hintWidth, 26, -1512217);
        super.renderContent(graphics, mouseX, mouseY, delta);
    }

    @Override
    protected boolean handleScaledRelease(class_11909 click, boolean doubleClick) {
        if (super.handleScaledRelease(click, doubleClick)) return true;
        // Only the primary button (0) starts a drag.
        if (click.method_74245() != 0) return false;
        double mouseX = click.comp_4798() * pixelScale();
        double mouseY = click.comp_4799() * pixelScale();
        MapLayout layout = atlasClient.hud.layout(screenWidth(), screenHeight());
        // The bottom-right corner is the resize handle
        if (Math.abs(mouseX - layout.left() - layout.width()) <= 9 && Math.abs(mouseY - layout.top() - layout.height()) <= 9) {
            draggingHandle = true;
            dragStartX = mouseX;
            dragStartY = mouseY;
            startWidth = atlasClient.preferences.mapSize;
            startLeft = layout.left();
            startTop = layout.top();
            // Start values are frozen so growth is measured from the press, not accumulated per
            // drag event.
            startScale = layout.scale();
            return true;
        }
        if (mouseX >= layout.left() && mouseX <= layout.left() + layout.width() && mouseY >= layout.top() && mouseY <= layout.top() + layout.height()) {
            draggingBody = true;
            grabOffsetX = mouseX - layout.left();
            grabOffsetY = mouseY - layout.top();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleScaledDrag(class_11909 click, double offsetX, double offsetY) {
        double mouseX = click.comp_4798() * pixelScale();
        double mouseY = click.comp_4799() * pixelScale();
        if (draggingHandle) {
            // The larger of the two axis movements drives the resize, converted back to configured
            // units by the start scale.
            double configuredGrowth = Math.max(mouseX - dragStartX, mouseY - dragStartY) / startScale;
            // Size snaps to multiples of 4 within 96..256; for example 150 rounds to 152.
            atlasClient.preferences.mapSize = Math.clamp(Math.round((startWidth + configuredGrowth) / 4) * 4, 96, 256);
            MapLayout resized = atlasClient.hud.layout(screenWidth(), screenHeight());
            // Re-placing at the saved top-left keeps that corner fixed while the map grows from
            // the handle.
            MapLayout.place(atlasClient.preferences, screenWidth(), screenHeight(), resized, startLeft, startTop);
        } else if (draggingBody) {
            MapLayout current = atlasClient.hud.layout(screenWidth(), screenHeight());
            // The grab offset keeps the same point of the map under the cursor while dragging.
            MapLayout.place(atlasClient.preferences, screenWidth(), screenHeight(), current, mouseX - grabOffsetX, mouseY - grabOffsetY);
        } else return super.handleScaledDrag(click, offsetX, offsetY);
        atlasClient.markActivity();
        return true;
    }

    @Override
    protected boolean handleScaledClick(class_11909 click) {
        // Both drags end here, on the next press or release routed through this handler.
        draggingHandle = false;
        draggingBody = false;
        return super.handleScaledClick(click);
    }
}
