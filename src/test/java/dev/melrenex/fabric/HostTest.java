package dev.melrenex.fabric;

import static org.junit.jupiter.api.Assertions.fail;

import dev.melrenex.core.Tile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod as the stand-in game entry does and drives it with the entry's commands. */
abstract class HostTest {
    @TempDir
    Path dir;
    Main game;
    AtlasClient atlas;

    void start() throws Exception {
        game = Main.start(dir);
        game.tickMillis = 2;
        atlas = (AtlasClient) game.mod;
    }

    /** Lets the disk writes finish before the folder is removed. */
    @AfterEach
    void finishWrites() {
        if (atlas != null) atlas.storageTasks.close();
    }

    List<String> run(String... commands) throws Exception {
        List<String> out = new ArrayList<>();
        for (String command : commands) out.addAll(game.run(command));
        return out;
    }

    void tickUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) return;
            game.tick();
        }
        fail("condition not reached");
    }

    Object screen() { return Minecraft.getInstance().screen; }

    /** The mapped colour of a column, or 0 while it is not mapped. */
    int colorAt(int x, int z) {
        if (atlas.atlasSession == null) return 0;
        Tile tile = atlas.atlasSession.getTile(Math.floorDiv(x, 64), Math.floorDiv(z, 64));
        return tile == null ? 0 : tile.color(Tile.index(x, z));
    }

    /** Joins a world with a grass field over stone around the origin and waits until it is mapped. */
    void joinGrassWorld(String command) throws Exception {
        run(command, "fill -20 60 -20 20 63 20 stone", "fill -20 64 -20 20 64 20 grass_block");
        tickUntil(() -> colorAt(20, 20) != 0 && colorAt(-20, -20) != 0);
    }
}
