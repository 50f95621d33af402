/*
 * Command-line build step that turns the readable game data sources in the directory args[0] into
 * saved binary assets. It sets up headless file access, the game instance, Globals and the
 * serializer configuration, and then saves the library, the bootstrap data and each world map in
 * that order. The library is loaded first because every world is built against its first
 * WorldDesc. Every save result is checked, so the first failed write stops the build with an
 * exception.
 */
package com.peltedor.lr.host;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.utils.Json;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.serialization.SerializationHelper;
import com.peltedor.lr.utils.Globals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Build step: writes bootstrap/lib.gdb, bootstrap/bootstrap.bin and world/<name>/<name>.map for each
 * world/<name>.map.json (into the working directory) from their readable sources, with the game's own
 * JSON loading and FST saving, in the configuration that AndroidDialogs' version code selects.
 */
public final class BuildAssets {
    private BuildAssets() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument, this throws ArrayIndexOutOfBoundsException before anything is written.
        String sourceDir = args[0];
        Gdx.files = new HeadlessFiles();
        new MainGame();
        Globals.init();
        // The serializer is configured here, before the first saveAsset call.
        MainGame.instance.initSerializer(1);

        GDBLibrary.getInstance().loadFromJson(read(sourceDir + "/lib.gdb.json"));
        check(SerializationHelper.saveAsset("bootstrap/lib.gdb", GDBLibrary.instance.data, GDBLibrary.GDBLibraryData.class));

        Bootstrap bootstrap = new Json().fromJson(Bootstrap.class, read(sourceDir + "/bootstrap.json"));
        check(SerializationHelper.saveAsset("bootstrap/bootstrap.bin", bootstrap, Bootstrap.class));

        // World reads its fields as World.load does in the editor modes; a GroundSplineComponent
        // sizes its pools from the current world's pool group as it is built.
        File[] maps = new File(sourceDir, "world").listFiles((dir, name) -> name.endsWith(".map.json"));
        // listFiles returns null when the world directory is missing or unreadable; that case is
        // treated as having no maps rather than as an error.
        for (File map : maps == null ? new File[0] : maps) {
            // Strips the suffix, e.g. "cave.map.json" becomes "cave" and is saved as
            // world/cave/cave.map.
            String name = map.getName().substring(0, map.getName().length() - ".map.json".length());
            // Set again before each map is parsed, always to the first WorldDesc in the library.
            MainGame.instance.worldDesc = GDBLibrary.instance.getFirstOfType(WorldDesc.class);
            Json json = new Json();
            // Keys in the source that World does not declare are skipped instead of failing the
            // parse.
            json.setIgnoreUnknownFields(true);
            World world = json.fromJson(World.class, read(map.getPath()));
            check(SerializationHelper.saveAsset("world/" + name + "/" + name + ".map", world, World.class));
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static void check(boolean saved) {
        if (!saved) throw new IllegalStateException("could not write a game data file");
    }
}
