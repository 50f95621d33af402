/*
 * Loads the game's data library from its JSON source and checks when object references are
 * resolved. A reference made before the load is looked up when it is first asked for, one read
 * during the load is filled in at finishLoad, and one made after the load resolves at once.
 * getFirstOfType matches only the exact class, and a second load replaces the objects of the
 * first. freshLibrary gives each test headless file access, a game instance, Globals, and a new
 * library instance.
 */
package com.peltedor.lr.gdb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.utils.Json;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.BootstrapData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.utils.Globals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The game's library (src/main/gdb/lib.gdb.json) loaded as BuildAssets loads it. */
public class GDBLibraryTest {

    private static GDBLibrary freshLibrary() {
        Gdx.files = new HeadlessFiles();
        new MainGame();
        Globals.init();
        // The library is a process-wide singleton, so the instance left by an earlier test is
        // disposed before getInstance is asked for one.
        if (GDBLibrary.instance != null) GDBLibrary.instance.dispose();
        return GDBLibrary.getInstance();
    }

    private static String libraryJson() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("src/main/gdb/lib.gdb.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void refsResolveWhateverTheirPlaceInTheLoad() throws Exception {
        GDBLibrary library = freshLibrary();

        // Made before the load, as Bootstrap's dataRef is: the object is looked up when first asked for.
        GDBObjectRefTyped<BootstrapData> early = new GDBObjectRefTyped<>(Globals.hashString("BootstrapData"));
        assertNull(early.getObject());

        library.loadFromJson(libraryJson());

        BootstrapData data = early.getTypedObject();
        assertSame("looked up when asked for", library.getObjectById(Globals.hashString("BootstrapData")), data);

        // Read during the load, pointing further down the file: filled in by finishLoad.
        CharacterDesc ruby = (CharacterDesc) library.getObjectById(Globals.hashString("CharacterDesc.ruby"));
        assertSame("resolved at finishLoad", ruby, data.m_defaultCharacterDesc.getObject());

        // Read after the load: looked up at once.
        GDBObjectRef late = new Json().fromJson(GDBObjectRef.class, "{m_gdbObjectId: " + ruby.getId() + "}");
        assertSame("resolved at once", ruby, late.getObject());

        // By exact class, the first in load order.
        assertSame("first in load order", ruby, library.getFirstOfType(CharacterDesc.class));
        // getFirstOfType matches the exact class only, so asking for the base class returns null.
        assertNull("no lookup by superclass", library.getFirstOfType(GDBObject.class));
    }

    /** A game created again in the same process (an activity recreated without dispose) loads the library again. */
    @Test
    public void aSecondLoadReplacesTheObjectsOfTheFirst() throws Exception {
        GDBLibrary library = freshLibrary();
        library.loadFromJson(libraryJson());
        library.loadFromJson(libraryJson());

        CharacterDesc ruby = (CharacterDesc) library.getObjectById(Globals.hashString("CharacterDesc.ruby"));
        // After two loads, the object found by id must also be the first CharacterDesc, so the
        // second load's objects replace the first's and are not appended after them.
        assertSame(ruby, library.getFirstOfType(CharacterDesc.class));
    }
}
