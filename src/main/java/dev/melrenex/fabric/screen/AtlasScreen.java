package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.Translations;

import net.minecraft.class_11909;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Base screen that lays out and handles input in a virtual space of at least 640x400, scaled down
 * to fit.
 */
public abstract class AtlasScreen extends class_437 {
    private double uiScale = 1.0;
    private Object lastLanguage;

    protected final AtlasClient atlasClient;
    protected final class_437 parentScreen;

    @Override
    protected final void method_25426() {
        int fullWidth = field_22787.method_22683().method_4486();
        int fullHeight = field_22787.method_22683().method_4502();
        // Shrink the layout on windows smaller than 640x400
        uiScale = Math.min(1.0, Math.min(fullWidth / 640.0, fullHeight / 400.0));
        field_22789 = (int) Math.round(fullWidth / uiScale);
        field_22790 = (int) Math.round(fullHeight / uiScale);
        initLayout();
        lastLanguage = class_2477.method_10517();
    }

    protected void initLayout() {
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        context.method_51448().pushMatrix();
        context.method_51448().scale((float) uiScale, (float) uiScale);
        // Mouse coordinates are divided by the scale so the content sees layout-space positions.
        renderContent(context, (int) (mouseX / uiScale), (int) (mouseY / uiScale), tickDelta);
        context.method_51448().popMatrix();
        // Tooltips are drawn in unscaled screen space
        for (class_364 child : method_25396()) {
            // Tooltips get raw mouse coordinates plus the scale, because they draw outside the
            // pushed matrix.
            if (child instanceof BaseWidget widget) widget.renderTooltip(context, mouseX, mouseY, uiScale);
        }
    }

    protected void renderContent(class_332 context, int mouseX, int mouseY, float tickDelta) {
        super.method_25394(context, mouseX, mouseY, tickDelta);
    }

    private class_11909 scaleInput(class_11909 event) {
        // Every mouse handler below receives layout-space coordinates. Overrides must use the
        // handleScaled methods, because the entry points are final.
        return new class_11909(event.comp_4798() / uiScale, event.comp_4799() / uiScale, event.comp_4800());
    }

    @Override
    public final boolean method_25402(class_11909 event, boolean doubled) {
        return handleScaledRelease(scaleInput(event), doubled);
    }

    protected boolean handleScaledRelease(class_11909 event, boolean doubled) {
        return super.method_25402(event, doubled);
    }

    @Override
    public final boolean method_25403(class_11909 event, double dx, double dy) {
        return handleScaledDrag(scaleInput(event), dx / uiScale, dy / uiScale);
    }

    protected boolean handleScaledDrag(class_11909 event, double dx, double dy) {
        return super.method_25403(event, dx, dy);
    }

    @Override
    public final boolean method_25406(class_11909 event) {
        return handleScaledClick(scaleInput(event));
    }

    protected boolean handleScaledClick(class_11909 event) {
        return super.method_25406(event);
    }

    @Override
    public final boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return handleScaledScroll(mouseX / uiScale, mouseY / uiScale, horizontal, vertical);
    }

    protected boolean handleScaledScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    protected long openedNanos = System.nanoTime();
    protected long closingNanos;

    protected AtlasScreen(AtlasClient atlas, class_437 parent, String key) {
        super(Translations.component(key));
        atlasClient = atlas;
        parentScreen = parent;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_49589() {
        super.method_49589();
        // The open fade restarts and any pending close is cancelled each time the screen is shown
        // again.
        openedNanos = System.nanoTime();
        closingNanos = 0L;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float tickDelta) {
    }

    protected void drawHeader(class_332 context, String mode) {
        drawHeaderWithWidth(context, mode, field_22789 - 180);
    }

    protected void drawHeaderWithWidth(class_332 context, String mode, int titleWidth) {
        context.method_25294(0, 0, field_22789, field_22790, 0xF210171A);
        DrawHelper.drawText(context, DrawHelper.text("brand"), 20, 17, atlasClient.preferences.accentColor);
        TextHelper.drawWrapped(context, mode, 20, 28, titleWidth, 18, 0xFF9CAEA9);
        context.method_25294(16, 49, field_22789 - 16, 50, 0xFF374449);
    }

    protected void drawFooter(class_332 context) {
        String status = atlasClient.statusMessage();
        if (!status.isEmpty()) {
            TextHelper.drawWrapped(context, status, 20, field_22790 - 22, field_22789 - 40, 20, 0xFFE0C28A);
        }
    }

    protected class_342 addTextField(int x, int y, int width, String text, String hint, int maxLength) {
        class_342 field = new class_342(field_22793, x + 8, y + 7, width - 16, 18, class_2561.method_43470(text));
        field.method_1858(false);
        field.method_1868(0xFFE8ECE7);
        field.method_71503(false);
        field.method_1880(maxLength);
        field.method_1852(hint);
        method_37063(field);
        return field;
    }

    protected void drawFieldFrame(class_332 context, class_342 field) {
        DrawHelper.fillRoundedRect(context, field.method_46426() - 8, field.method_46427() - 7, field.method_25368() + 16, 28, 0xFF263236);
        if (field.method_25370()) {
            context.method_25294(field.method_46426() - 5, field.method_46427() + 18, field.method_55442() + 5, field.method_46427() + 19, atlasClient.preferences.accentColor);
        }
    }

    @Override
    public void method_25419() {
        atlasClient.savePreferences();
        // With animations on, the first close only starts a 120 ms fade. The tick method then
        // switches screens. A second close, or animations being off, switches at once.
        if (atlasClient.preferences.animations && closingNanos == 0L) closingNanos = System.nanoTime();
        else field_22787.method_1507(parentScreen);
    }

    @Override
    public void method_25393() {
        Object language = class_2477.method_10517();
        // Compares by reference, so a new language object triggers a rebuild of the layout.
        if (lastLanguage != language) {
            lastLanguage = language;
            method_41843();
        }
        // Leaves to no screen when the world or player is gone. Otherwise it finishes a close once
        // 120 ms have passed.
        if (field_22787.field_1687 == null || field_22787.field_1724 == null) field_22787.method_1507(null);
        else if (closingNanos != 0L && System.nanoTime() - closingNanos > 120_000_000L) field_22787.method_1507(parentScreen);
    }

    protected void drawFadeOverlay(class_332 context) {
        if (!atlasClient.preferences.animations) return;
        // The overlay fades out over 180 ms after opening and fades back in over 120 ms while
        // closing. At most it reaches alpha 110.
        double remaining = closingNanos == 0L
                ? 1.0 - Math.clamp((System.nanoTime() - openedNanos) / 180_000_000.0, 0.0, 1.0)
                : Math.clamp((System.nanoTime() - closingNanos) / 120_000_000.0, 0.0, 1.0);
        if (remaining > 0.0) context.method_25294(0, 0, field_22789, field_22790, ((int) (remaining * 110) << 24) | 0x10171A);
    }
}
