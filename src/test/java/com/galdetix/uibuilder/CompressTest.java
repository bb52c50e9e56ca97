/*
 * Builds a one-page project with two components in each model, runs compress, and then inspects
 * the resulting bytes. Sizes are read back by decoding the PNG, and sharing is checked by object
 * identity, not by contents. The current model's objects are built and compressed inside
 * WindowTest.fx, and the older model's compress is passed to it as a method reference.
 */
package com.galdetix.uibuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.FileByteArray;
import com.galdetix.uibuilder.domain.Page;
import com.galdetix.uibuilder.domain.Project;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both models: a 300 × 150 icon comes out 100 × 100, equal icons share one array, and an empty
 * pressed icon stays empty.
 */
class CompressTest {

    @TempDir
    Path dir;

    /**
     * Decodes the PNG with ImageIO and returns "WIDTHxHEIGHT", for example "100x100". ImageIO.read
     * gives null for bytes it cannot read, so bytes that are not an image fail here.
     */
    static String size(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    void compressesTheCurrentModel() throws Exception {
        // The current model keeps images under ./images, and no Window.init runs in this test to
        // create that folder.
        Files.createDirectories(Paths.get("images"));
        byte[] icon = Files.readAllBytes(WindowTest.png(dir, "icon.png", 300, 150, Color.ORANGE));
        byte[] empty = new byte[0];
        Project project = new Project();
        Page page = new Page("Home");
        project.getPages().add(page);
        WindowTest.fx(() -> {
            for (int x = 0; x < 2; x++) {
                // Both components get equal icon bytes, so both FileByteArray names are the same
                // MD5. x = 0 and 1 places them in rows 0 and 1 of column 0.
                page.getComponents().add(new Component("Light", "L" + x, new FileByteArray(Md5.md5(icon), icon),
                        new FileByteArray(Md5.md5(empty), empty), "Button", page, x, 0));
            }
            project.compress();
        });

        Component first = page.getComponents().get(0);
        assertEquals("100x100", size(first.getImage()));
        // assertSame passes only if compress leaves both components holding one array object;
        // equal contents alone would fail it.
        assertSame(first.getImage(), page.getComponents().get(1).getImage());
        assertEquals(0, first.getPressedImage().length);
    }

    @Test
    void compressesTheOlderModel() throws Exception {
        byte[] icon = Files.readAllBytes(WindowTest.png(dir, "icon.png", 300, 150, Color.PINK));
        com.galdetix.uibuilder.domain2.Project project = new com.galdetix.uibuilder.domain2.Project();
        com.galdetix.uibuilder.domain2.Page page = new com.galdetix.uibuilder.domain2.Page();
        project.getPages().add(page);
        for (int x = 0; x < 2; x++) {
            // icon.clone() gives each component its own array, so the later assertSame can only
            // pass if compress makes them share one.
            page.getComponents().add(new com.galdetix.uibuilder.domain2.Component("Light", "L" + x, icon.clone(),
                    new byte[0], "Button", x, 0));
        }
        WindowTest.fx(project::compress);

        com.galdetix.uibuilder.domain2.Component first = page.getComponents().get(0);
        assertEquals("100x100", size(first.getImage()));
        assertSame(first.getImage(), page.getComponents().get(1).getImage());
        assertEquals(0, first.getPressedImage().length);
    }
}
