/*
 * Computes where the minimap and its text rows sit on screen and stores that placement as a
 * record. calculate derives the text-row and destination heights from settings and picks a scale
 * capped by hudScale and by what fits inside the margins. It then hands off to measured, which
 * fixes the final box and positions it by corner or by the custom fractional position. place does
 * the inverse: it turns a dragged top-left pixel position back into positionX and positionY
 * fractions and switches the settings to a custom position.
 */
package dev.melrenex.core;

public record MinimapLayout(double left, double top, double scale, int size, double badgeHeight,
                            double destinationHeight, double width) {
    public double mapTop(MinimapSettings settings) {
        return top + (settings.infoAbove ? badgeHeight : 0.0D);
    }

    public double mapLeft() {
        // Centres the map square horizontally within the record's width, which can be wider than
        // the map when preferredWidth is larger.
        return left + (width - size * scale) * 0.5D;
    }

    public double height() { return size * scale + badgeHeight + destinationHeight; }

    public static int lines(MinimapSettings settings, boolean hasDestination) {
        return (settings.coordinates ? 1 : 0) + (settings.biome ? 1 : 0);
    }

    public static double destinationHeight(MinimapSettings settings, boolean hasDestination) {
        return settings.selectedDistance && hasDestination ? 6.0D + 26.0D * settings.infoScale : 0.0D;
    }

    public static MinimapLayout calculate(MinimapSettings settings, int screenWidth, int screenHeight,
                                          boolean hasDestination) {
        // With infoScale 1.0 and both coordinates and biome shown, this gives 6 + 13 × 2 = 32
        // units; with no rows it gives 0 rather than 6.
        double lineHeight = lines(settings, hasDestination) == 0
                ? 0.0D : 6.0D + Math.ceil(13.0D * settings.infoScale) * lines(settings, hasDestination);
        double destinationHeight = destinationHeight(settings, hasDestination);
        double margin = margin(settings, screenWidth, screenHeight);
        double scale = Math.max(0.01D, Math.min(settings.hudScale, Math.min((screenWidth - 2.0D * margin) / settings.size,
                (screenHeight - 2.0D * margin) / (settings.size + lineHeight + destinationHeight))));
        return measured(settings, screenWidth, screenHeight, scale, settings.size * scale,
                lineHeight * scale, destinationHeight * scale);
    }

    public static MinimapLayout measured(MinimapSettings settings, int screenWidth, int screenHeight, double preferredScale,
                                         double preferredWidth, double badgeHeight, double destinationHeight) {
        double margin = margin(settings, screenWidth, screenHeight);
        double availableWidth = screenWidth - 2.0D * margin;
        double availableHeight = screenHeight - 2.0D * margin;
        // Shrink the map scale so the map and the text rows fit the available space.
        double scale = Math.max(0.01D, Math.min(preferredScale, Math.min(availableWidth, Math.max(
                1.0D, availableHeight - badgeHeight - destinationHeight)) / settings.size));
        double width = Math.min(availableWidth, Math.max(preferredWidth, settings.size * scale));
        double height = settings.size * scale + badgeHeight + destinationHeight;
        // Without a custom position, corner picks the edges: corner % 2 gives 0 for left or 1 for
        // right, and corner / 2 gives 0 for top or 1 for bottom, so corner 3 is bottom-right.
        double factorX = settings.customPosition ? settings.positionX : settings.corner % 2;
        double factorY = settings.customPosition ? settings.positionY : settings.corner / 2;
        return new MinimapLayout(margin + Math.max(0.0D, availableWidth - width) * factorX,
                margin + Math.max(0.0D, availableHeight - height) * factorY, scale, settings.size,
                badgeHeight, destinationHeight, width);
    }

    private static double margin(MinimapSettings settings, int screenWidth, int screenHeight) {
        // The margin never exceeds a tenth of the shorter screen side, so on a 200-pixel-tall
        // screen a margin of 40 becomes 20.
        return Math.min(settings.margin, Math.min(screenWidth, screenHeight) * 0.10D);
    }

    public static void place(MinimapSettings settings, int screenWidth, int screenHeight, boolean hasDestination,
                             double left, double top) {
        place(settings, screenWidth, screenHeight, calculate(settings, screenWidth, screenHeight, hasDestination),
                left, top);
    }

    public static void place(MinimapSettings settings, int screenWidth, int screenHeight, MinimapLayout layout,
                             double left, double top) {
        double margin = margin(settings, screenWidth, screenHeight);
        // The divisor is at least 1, so a box that fills all the free space cannot cause a
        // division by zero; the result is then clamped into 0 to 1.
        settings.positionX = Math.clamp((left - margin) / Math.max(1.0D,
                screenWidth - 2.0D * margin - layout.width()), 0.0D, 1.0D);
        settings.positionY = Math.clamp((top - margin) / Math.max(1.0D,
                screenHeight - 2.0D * margin - layout.height()), 0.0D, 1.0D);
        settings.customPosition = true;
    }
}
