/*
 * Base screen that lays out content in a virtual space of at least 640x400 and scales it down to
 * fit smaller windows. The final init, render and mouse overrides set the scale and convert
 * coordinates, then hand off to protected hooks for subclasses. With animations on, a fade in
 * follows opening, and closing waits for a timed fade out that tick completes. Tick also rebuilds
 * widgets after a language change.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public abstract class AtlasScreen extends Screen {
    /**
     * Real pixels per virtual pixel, at most 1.0.
     */
    private double uiScale = 1.0;
    /**
     * Language instance seen at the last init, so tick can detect a switch by identity.
     */
    private Object lastLanguage;

    protected final AtlasClient atlasClient;
    protected final Screen parentScreen;

    @Override
    protected final void init() {
        int fullWidth = minecraft.getWindow().getGuiScaledWidth();
        int fullHeight = minecraft.getWindow().getGuiScaledHeight();
        // Shrink the layout on windows smaller than 640x400
        uiScale = Math.min(1.0, Math.min(fullWidth / 640.0, fullHeight / 400.0));
        width = (int) Math.round(fullWidth / uiScale);
        height = (int) Math.round(fullHeight / uiScale);
        // Subclasses build their widgets here; width and height already hold the virtual size.
        initLayout();
        lastLanguage = Language.getInstance();
    }

    protected void initLayout() {
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float tickDelta) {
        context.pose().pushMatrix();
        context.pose().scale((float) uiScale, (float) uiScale);
        renderContent(context, (int) (mouseX / uiScale), (int) (mouseY / uiScale), tickDelta);
        context.pose().popMatrix();
        // Tooltips are drawn in unscaled screen space
        for (GuiEventListener child : children()) {
            // Widgets get the raw mouse position and uiScale so they can place their own tooltips.
            if (child instanceof BaseWidget widget) widget.renderTooltip(context, mouseX, mouseY, uiScale);
        }
    }

    protected void renderContent(GuiGraphicsExtractor context, int mouseX, int mouseY, float tickDelta) {
        super.extractRenderState(context, mouseX, mouseY, tickDelta);
    }

    /**
     * Copies the event with its position divided by uiScale so child widgets hit-test in virtual
     * space.
     */
    private MouseButtonEvent scaleInput(MouseButtonEvent event) {
        return new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo());
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return handleScaledClick(scaleInput(event), doubled);
    }

    /**
     * Subclass hook that receives scaled coordinates; drag, release and scroll follow the same
     * pattern.
     */
    protected boolean handleScaledClick(MouseButtonEvent event, boolean doubled) {
        return super.mouseClicked(event, doubled);
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are scaled too, so dragged widgets keep tracking the cursor.
        return handleScaledDrag(scaleInput(event), dx / uiScale, dy / uiScale);
    }

    protected boolean handleScaledDrag(MouseButtonEvent event, double dx, double dy) {
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return handleScaledRelease(scaleInput(event));
    }

    protected boolean handleScaledRelease(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return handleScaledScroll(mouseX / uiScale, mouseY / uiScale, horizontal, vertical);
    }

    protected boolean handleScaledScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Reset in added so a reopened screen fades in again; a closingNanos of 0 means no close is
     * under way.
     */
    protected long openedNanos = System.nanoTime();
    protected long closingNanos;

    protected AtlasScreen(AtlasClient atlas, Screen parent, String key) {
        super(AtlasText.translatable(key));
        atlasClient = atlas;
        parentScreen = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void added() {
        super.added();
        openedNanos = System.nanoTime();
        closingNanos = 0L;
    }

    /**
     * Left empty so no default background is drawn; drawHeaderWithWidth covers the whole screen
     * instead.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float tickDelta) {
    }

    protected void drawHeader(GuiGraphicsExtractor context, String title) {
        drawHeaderWithWidth(context, title, width - 180);
    }

    protected void drawHeaderWithWidth(GuiGraphicsExtractor context, String title, int titleWidth) {
        context.fill(0, 0, width, height, 0xF210171A);
        DrawHelper.drawText(context, DrawHelper.text("brand"), 20, 17, atlasClient.preferences.accent);
        TextHelper.drawWrapped(context, title, 20, 28, titleWidth, 18, 0xFF9CAEA9);
        context.fill(16, 49, width - 16, 50, 0xFF374449);
    }

    protected void drawFooter(GuiGraphicsExtractor context) {
        String status = atlasClient.getStatusText();
        if (!status.isEmpty()) {
            TextHelper.drawWrapped(context, status, 20, height - 22, width - 40, 20, 0xFFE0C28A);
        }
    }

    protected EditBox addTextField(int x, int y, int width, String name, String value, int maxLength) {
        // The x, y and width describe the visible frame. The field is inset 8 px sideways and 7 px
        // down, the same offsets drawFieldFrame subtracts to draw its 28 px frame.
        EditBox field = new EditBox(font, x + 8, y + 7, width - 16, 18, Component.literal(name));
        field.setBordered(false);
        field.setTextColor(0xFFE8ECE7);
        field.setTextShadow(false);
        field.setMaxLength(maxLength);
        field.setValue(value);
        addRenderableWidget(field);
        return field;
    }

    protected void drawFieldFrame(GuiGraphicsExtractor context, EditBox field) {
        DrawHelper.fillRoundedRect(context, field.getX() - 8, field.getY() - 7, field.getWidth() + 16, 28, 0xFF263236);
        if (field.isFocused()) {
            context.fill(field.getX() - 5, field.getY() + 18, field.getRight() + 5, field.getY() + 19, atlasClient.preferences.accent);
        }
    }

    @Override
    public void onClose() {
        atlasClient.savePreferences();
        // Preferences are saved on every call. With animations on, the first close only records
        // the time, and tick returns to the parent after 120 ms. A second close during the fade,
        // or any close with animations off, returns at once.
        if (atlasClient.preferences.animations && closingNanos == 0L) closingNanos = System.nanoTime();
        else minecraft.setScreen(parentScreen);
    }

    @Override
    public void tick() {
        Object language = Language.getInstance();
        if (lastLanguage != language) {
            lastLanguage = language;
            rebuildWidgets();
        }
        // Without a world the screen closes entirely instead of returning to the parent.
        if (minecraft.level == null || minecraft.player == null) minecraft.setScreen(null);
        else if (closingNanos != 0L && System.nanoTime() - closingNanos > 120_000_000L) minecraft.setScreen(parentScreen);
    }

    protected void drawFadeOverlay(GuiGraphicsExtractor context) {
        if (!atlasClient.preferences.animations) return;
        // On opening, remaining falls from 1 to 0 over 180 ms; on closing, it rises from 0 to 1
        // over 120 ms. Example: 90 ms after opening it is 0.5, so alpha is (int)(0.5 * 110) = 55.
        double remaining = closingNanos == 0L
                ? 1.0 - Math.clamp((System.nanoTime() - openedNanos) / 180_000_000.0, 0.0, 1.0)
                : Math.clamp((System.nanoTime() - closingNanos) / 120_000_000.0, 0.0, 1.0);
        if (remaining > 0.0) context.fill(0, 0, width, height, ((int) (remaining * 110) << 24) | 0x10171A);
    }
}
