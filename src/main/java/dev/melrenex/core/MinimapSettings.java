/*
 * Holds the minimap preferences as public mutable fields and describes each one with a Setting
 * entry in SETTINGS, which load, serialize and find all walk. Every entry reads and writes its
 * field as a double, so toggles travel as 0 or 1 and colours as their 24-bit RGB value. apply
 * clamps each value into the entry's range before storing it. load starts from defaults and
 * overrides only the keys that are present and valid in the properties file, while serialize
 * writes every entry back together with a version marker.
 */
package dev.melrenex.core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

public final class MinimapSettings {
    public boolean enabled = true;
    public boolean circular = false;
    public boolean northUp = true;
    public boolean coordinates = true;
    public boolean biome = true;
    public boolean waypoints = true;
    public boolean grid = false;
    public boolean animations = true;
    public boolean customPosition = false;
    public boolean shadow = true;
    public boolean playerVisible = true;
    public boolean compass = true;
    public boolean altitude = true;
    public boolean selectedDistance = true;
    public boolean infoBackground = false;
    public boolean infoAbove = false;
    public boolean checkUpdates = true;
    public int size = 148;
    public int corner = 0;
    public int margin = 4;
    public int samples = 48;
    public int cacheTiles = 256;
    public int updateFps = 20;
    public int borderWidth = 2;
    public double zoom = 1.25D;
    public double opacity = 0.94D;
    public double mapZoom = 1.0D;
    public double hudScale = 1.0D;
    public double positionX = 0.0D;
    public double positionY = 0.0D;
    public double borderOpacity = 1.0D;
    public double playerScale = 1.0D;
    public double markerScale = 1.0D;
    public double compassScale = 1.0D;
    public double infoScale = 1.0D;
    public int accent = 0xFFB7D8AC;
    public int borderColor = 0xFF374449;
    /**
     * Starts as accent's default value; load reapplies the loaded accent when the file has no
     * playerColor key.
     */
    public int playerColor = accent;
    public int compassColor = 0xFFE8ECE7;
    public int infoColor = 0xFFE8ECE7;

    /**
     * Chooses how a Setting's double is converted and stored: as a boolean, as a plain number, or
     * as an RGB colour.
     */
    public enum SettingKind {
        TOGGLE, NUMBER, COLOR
    }

    /**
     * A named setting with its range, step and accessors; {@link #apply} clamps values into the range.
     */
    public record Setting(String key, SettingKind kind, double min, double max, double step,
                          ToDoubleFunction<MinimapSettings> get, ObjDoubleConsumer<MinimapSettings> set) {
        /**
         * A NaN or infinite value is ignored and the field keeps its current value, while a finite
         * one is clamped, so 300 for size stores 256.
         */
        public void apply(MinimapSettings settings, double value) {
            if (Double.isFinite(value)) {
                set.accept(settings, Math.clamp(value, min, max));
            }
        }
    }

    private static Setting numberSetting(String key, double min, double max, double step,
                                         ToDoubleFunction<MinimapSettings> get,
                                         ObjDoubleConsumer<MinimapSettings> set) {
        return new Setting(key, SettingKind.NUMBER, min, max, step, get, set);
    }

    private static Setting toggleSetting(String key, Predicate<MinimapSettings> get,
                                         BiConsumer<MinimapSettings, Boolean> set) {
        // Any non-zero value sets the toggle true, and because apply has already clamped it into 0
        // to 1, a value of 0.5 also counts as true.
        return new Setting(key, SettingKind.TOGGLE, 0.0D, 1.0D, 1.0D,
                settings -> get.test(settings) ? 1.0D : 0.0D,
                (settings, value) -> set.accept(settings, value != 0.0D));
    }

    private static Setting colorSetting(String key, ToIntFunction<MinimapSettings> get,
                                        ObjIntConsumer<MinimapSettings> set) {
        // The alpha byte is hidden on read and forced to opaque on write, so a field holding
        // 0x80FF0000 reads as 0xFF0000 and is stored back as 0xFFFF0000.
        return new Setting(key, SettingKind.COLOR, 0.0D, 0xFFFFFF, 1.0D,
                settings -> get.applyAsInt(settings) & 0xFFFFFF,
                (settings, value) -> set.accept(settings, 0xFF000000 | (int) value));
    }

    /**
     * Integer fields are set with an (int) cast after clamping, which truncates, so a size of
     * 150.9 becomes 150; apply does not round values to the listed step.
     */
    public static final List<Setting> SETTINGS = List.of(
            toggleSetting("enabled", s -> s.enabled, (s, v) -> s.enabled = v),
            toggleSetting("circular", s -> s.circular, (s, v) -> s.circular = v),
            toggleSetting("northUp", s -> s.northUp, (s, v) -> s.northUp = v),
            toggleSetting("coordinates", s -> s.coordinates, (s, v) -> s.coordinates = v),
            toggleSetting("biome", s -> s.biome, (s, v) -> s.biome = v),
            toggleSetting("waypoints", s -> s.waypoints, (s, v) -> s.waypoints = v),
            toggleSetting("grid", s -> s.grid, (s, v) -> s.grid = v),
            toggleSetting("animations", s -> s.animations, (s, v) -> s.animations = v),
            toggleSetting("customPosition", s -> s.customPosition, (s, v) -> s.customPosition = v),
            toggleSetting("shadow", s -> s.shadow, (s, v) -> s.shadow = v),
            toggleSetting("playerVisible", s -> s.playerVisible, (s, v) -> s.playerVisible = v),
            toggleSetting("compass", s -> s.compass, (s, v) -> s.compass = v),
            toggleSetting("altitude", s -> s.altitude, (s, v) -> s.altitude = v),
            toggleSetting("selectedDistance", s -> s.selectedDistance, (s, v) -> s.selectedDistance = v),
            toggleSetting("infoBackground", s -> s.infoBackground, (s, v) -> s.infoBackground = v),
            toggleSetting("infoAbove", s -> s.infoAbove, (s, v) -> s.infoAbove = v),
            toggleSetting("checkUpdates", s -> s.checkUpdates, (s, v) -> s.checkUpdates = v),
            numberSetting("size", 96, 256, 4, s -> s.size, (s, v) -> s.size = (int) v),
            numberSetting("corner", 0, 3, 1, s -> s.corner, (s, v) -> s.corner = (int) v),
            numberSetting("margin", 4, 80, 2, s -> s.margin, (s, v) -> s.margin = (int) v),
            numberSetting("samples", 8, 128, 8, s -> s.samples, (s, v) -> s.samples = (int) v),
            numberSetting("cacheTiles", 32, 512, 32, s -> s.cacheTiles, (s, v) -> s.cacheTiles = (int) v),
            numberSetting("updateFps", 5, 30, 1, s -> s.updateFps, (s, v) -> s.updateFps = (int) v),
            numberSetting("borderWidth", 0, 4, 1, s -> s.borderWidth, (s, v) -> s.borderWidth = (int) v),
            numberSetting("zoom", 0.5, 4.0, 0.25, s -> s.zoom, (s, v) -> s.zoom = v),
            numberSetting("opacity", 0.10, 1.0, 0.01, s -> s.opacity, (s, v) -> s.opacity = v),
            numberSetting("mapZoom", 0.125, 8.0, 0.125, s -> s.mapZoom, (s, v) -> s.mapZoom = v),
            numberSetting("hudScale", 0.5, 2.0, 0.05, s -> s.hudScale, (s, v) -> s.hudScale = v),
            numberSetting("positionX", 0.0, 1.0, 0.01, s -> s.positionX, (s, v) -> s.positionX = v),
            numberSetting("positionY", 0.0, 1.0, 0.01, s -> s.positionY, (s, v) -> s.positionY = v),
            numberSetting("borderOpacity", 0.10, 1.0, 0.01, s -> s.borderOpacity, (s, v) -> s.borderOpacity = v),
            numberSetting("playerScale", 0.5, 2.0, 0.05, s -> s.playerScale, (s, v) -> s.playerScale = v),
            numberSetting("markerScale", 0.5, 2.0, 0.05, s -> s.markerScale, (s, v) -> s.markerScale = v),
            numberSetting("compassScale", 0.5, 1.5, 0.05, s -> s.compassScale, (s, v) -> s.compassScale = v),
            numberSetting("infoScale", 0.5, 1.5, 0.05, s -> s.infoScale, (s, v) -> s.infoScale = v),
            colorSetting("accent", s -> s.accent, (s, v) -> s.accent = v),
            colorSetting("borderColor", s -> s.borderColor, (s, v) -> s.borderColor = v),
            colorSetting("playerColor", s -> s.playerColor, (s, v) -> s.playerColor = v),
            colorSetting("compassColor", s -> s.compassColor, (s, v) -> s.compassColor = v),
            colorSetting("infoColor", s -> s.infoColor, (s, v) -> s.infoColor = v)
    );

    public static Setting find(String key) {
        // Throws NoSuchElementException for a key that no entry has.
        return SETTINGS.stream().filter(candidate -> candidate.key.equals(key)).findFirst().orElseThrow();
    }

    public static MinimapSettings load(Path path) throws IOException {
        MinimapSettings settings = new MinimapSettings();
        // A missing file yields defaults rather than an error, but a file that exists and cannot
        // be read still throws IOException.
        if (!Files.exists(path)) return settings;
        Properties properties = new Properties();
        // newBufferedReader decodes the file as UTF-8, which matches the UTF-8 bytes that
        // serialize produces.
        try (Reader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        }
        for (Setting setting : SETTINGS) {
            String value = properties.getProperty(setting.key);
            if (value == null) continue;
            if (setting.kind == SettingKind.TOGGLE) {
                // Only "true" or "false" in any letter case are accepted; other values such as "1"
                // or "yes" keep the default.
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    setting.apply(settings, Boolean.parseBoolean(value) ? 1.0D : 0.0D);
                }
            } else try {
                // Numbers and colours both parse as decimal doubles, so a colour must be stored as
                // its decimal RGB value; a hex string such as FFFFFF fails to parse.
                setting.apply(settings, Double.parseDouble(value));
            } catch (NumberFormatException ignored) {
                // An unparseable value keeps its default.
            }
        }
        // This check runs after the loop, so a file that sets accent but not playerColor gives the
        // player marker the loaded accent colour.
        if (!properties.containsKey("playerColor")) settings.playerColor = settings.accent;
        return settings;
    }

    public byte[] serialize() throws IOException {
        Properties properties = new Properties();
        // load looks up only SETTINGS keys, so this version entry does not affect loading.
        properties.setProperty("version", "2");
        for (Setting setting : SETTINGS) {
            double value = setting.get.applyAsDouble(this);
            // Entries with a step of at least 1 are written as whole numbers, so size saves as
            // "148" and colours as their decimal RGB value; fractional entries use
            // Double.toString, for example "1.25".
            properties.setProperty(setting.key, setting.kind == SettingKind.TOGGLE
                    ? Boolean.toString(value != 0.0D)
                    : setting.step >= 1.0D
                    ? Long.toString((long) value)
                    : Double.toString(value));
        }
        StringWriter writer = new StringWriter();
        // store writes the comment header and a timestamp line and escapes keys and values; the
        // text is then encoded as UTF-8.
        properties.store(writer, "Atlas Minimap preferences");
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
