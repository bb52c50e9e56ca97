/*
 * Serializes a two-page project with the static ProtobufUtil.serialize and reads it back with
 * deserialize on a new instance. The first test compares names, image bytes and cell, and checks
 * that the component's target page is the same object as the matching entry in the page list. The
 * second test passes bytes that end too early and expects null instead of an exception.
 */
package com.galdetix.uibuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.FileByteArray;
import com.galdetix.uibuilder.domain.Page;
import com.galdetix.uibuilder.domain.Project;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtobufUtilTest {

    @TempDir
    Path dir;

    @Test
    void deserializeGivesBackTheSerializedProject() throws Exception {
        // FileByteArray writes its images under ./images, and no window has created that folder
        // here.
        Files.createDirectories(Paths.get("images"));
        byte[] pageImage = Files.readAllBytes(WindowTest.png(dir, "home.png", 40, 30, Color.RED));
        byte[] icon = Files.readAllBytes(WindowTest.png(dir, "on.png", 20, 20, Color.GREEN));
        byte[] pressedIcon = Files.readAllBytes(WindowTest.png(dir, "off.png", 20, 20, Color.GRAY));
        Project project = new Project();
        WindowTest.fx(() -> {
            Page home = new Page("Home");
            home.setPageImage(pageImage);
            Page lobby = new Page("Lobby");
            // The Light sits on Home but leads to Lobby, which is added second, so its target is
            // page index 1.
            home.getComponents().add(new Component("Light", "L1", new FileByteArray(Md5.md5(icon), icon),
                    new FileByteArray(Md5.md5(pressedIcon), pressedIcon), "Switch", lobby, 1, 2));
            project.getPages().add(home);
            project.getPages().add(lobby);
        });

        Project back = new ProtobufUtil().deserialize(ProtobufUtil.serialize(project));

        assertEquals("Home", back.getPages().get(0).getName());
        assertEquals("Lobby", back.getPages().get(1).getName());
        // assertArrayEquals expects the page image byte for byte, so serializing neither resizes
        // nor re-encodes it.
        assertArrayEquals(pageImage, back.getPages().get(0).getPageImage());
        Component light = back.getPages().get(0).getComponents().get(0);
        assertEquals("Light", light.getName());
        assertEquals("L1", light.getId());
        assertEquals("Switch", light.getType());
        assertEquals(1, light.getX());
        assertEquals(2, light.getY());
        assertArrayEquals(icon, light.getImage());
        assertArrayEquals(pressedIcon, light.getPressedImage());
        // Passes only if deserialize links the component to the page object in the list, rather
        // than making a second Lobby.
        assertSame(back.getPages().get(1), light.getPage());
    }

    @Test
    void deserializeGivesNullForBytesThatAreNoProject() {
        // A field of five bytes that end after none.
        assertNull(new ProtobufUtil().deserialize(new byte[]{0x0A, 0x05}));
    }
}
