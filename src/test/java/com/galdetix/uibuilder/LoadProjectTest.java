/*
 * Drives the real window through WindowTest's addPage, click, createComponent and fx to save and
 * load .c4m zip files. One test saves, restarts the window and loads the file back, then edits and
 * saves again. Another test writes an older-format project as plain JSON. A third reads the zip's
 * project.xml with XmlUtil, and the last loads a zip whose entry path climbs out of the images
 * folder.
 */
package com.galdetix.uibuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.FileByteArray;
import com.galdetix.uibuilder.domain.Page;
import com.galdetix.uibuilder.domain.Project;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadProjectTest extends WindowTest {

    @TempDir
    Path dir;

    /** Home, with a page image and a Light in cell (2, 1) leading to Küche, saved as a .c4m. */
    Path saveSample() throws Exception {
        // An empty image path adds a page with no image.
        addPage("Home", png(dir, "home.png", 40, 30, Color.RED).toString());
        addPage("Küche", "");
        click(2, 1);
        // The last argument picks item 2 of combobox_page as the target page. The loading test
        // checks that same index again after the file is read back.
        createComponent("Light", "Switch", "L1", png(dir, "on.png", 64, 64, Color.GREEN).toString(),
                png(dir, "off.png", 64, 64, Color.GRAY).toString(), 2);
        Path file = dir.resolve("project.c4m");
        fx(() -> controller.saveProject(file.toFile()));
        return file;
    }

    @Test
    void loadsASavedProjectInAFreshProgram() throws Exception {
        Path file = saveSample();
        // close and open start a new window, so loading cannot reuse any object left over from
        // saving.
        close();
        open();
        fx(() -> controller.loadProject(file.toFile()));

        assertEquals("Loaded.", this.<Label>node("label_left_status").getText());
        assertEquals(List.of("Home", "Küche"), tabNames());
        // cell takes the tab index and then the cell as clicked, so cell(0, 2, 1) is the cell of
        // click(2, 1) on the first tab.
        assertEquals("Light", label(cell(0, 2, 1).get(0)));
        assertNotNull(((ImageView) cell(0, 2, 1).get(0).getChildren().get(0)).getImage());
        click(2, 1);
        assertEquals(2, this.<ComboBox<Page>>node("combobox_page").getSelectionModel().getSelectedIndex());

        click(3, 1);
        createComponent("Fan", "Relay", "R1", "", "", 1);
        Path again = dir.resolve("again.c4m");
        fx(() -> controller.saveProject(again.toFile()));
        // Exactly two component inserts, the loaded Light and the new Fan, show that saving after
        // a load stores the loaded objects and leaves no rows from the first save.
        assertEquals(2, SaveProjectTest.inserts(SaveProjectTest.entries(again), "component").size());
    }

    @Test
    void loadsAnOlderPlainJsonProject() throws Exception {
        com.galdetix.uibuilder.domain2.Page home = new com.galdetix.uibuilder.domain2.Page();
        home.setName("Home");
        home.setPageImage(Files.readAllBytes(png(dir, "home.png", 40, 30, Color.RED)));
        byte[] icon = Files.readAllBytes(png(dir, "on.png", 64, 64, Color.GREEN));
        home.getComponents().add(new com.galdetix.uibuilder.domain2.Component("Light", "L1", icon,
                Files.readAllBytes(png(dir, "off.png", 64, 64, Color.GRAY)), "Switch", 1, 2));
        // A folder stands where the Fan's icon file would go, so the icon cannot be stored.
        byte[] fan = Files.readAllBytes(png(dir, "fan.png", 16, 16, Color.ORANGE));
        Path blocked = Files.createDirectories(Paths.get("images", Md5.md5(fan)));
        // The Fan uses the blocked bytes for both its icon and its pressed icon, so neither can be
        // stored.
        home.getComponents().add(new com.galdetix.uibuilder.domain2.Component("Fan", "F1", fan, fan, "Relay", 2, 2));
        com.galdetix.uibuilder.domain2.Page lobby = new com.galdetix.uibuilder.domain2.Page();
        lobby.setName("Lobby");
        com.galdetix.uibuilder.domain2.Project old = new com.galdetix.uibuilder.domain2.Project();
        old.getPages().add(home);
        old.getPages().add(lobby);
        Path file = dir.resolve("old.c4m");
        // The older objects are written with the current package in every "@class", so the file
        // carries current class names with the older byte-array fields.
        Files.writeString(file, JsonUtil.toJSon(old).replace("uibuilder.domain2.", "uibuilder.domain."));

        fx(() -> controller.loadProject(file.toFile()));

        assertEquals("Loaded.", this.<Label>node("label_left_status").getText());
        assertEquals(List.of("Home", "Lobby"), tabNames());
        // Light was stored with x = 1 and y = 2, and it is found by cell(0, 2, 1), the same cell
        // that click(2, 1) fills in saveSample.
        assertEquals("Light", label(cell(0, 2, 1).get(0)));
        assertEquals(64, ((ImageView) cell(0, 2, 1).get(0).getChildren().get(0)).getImage().getWidth());
        assertEquals("Fan", label(cell(0, 2, 2).get(0)));
        assertNull(((ImageView) cell(0, 2, 2).get(0).getChildren().get(0)).getImage());
        // A FileByteArray with no bytes under the blocked name also gives no image, so nothing
        // readable sits under that name.
        assertNull(new FileByteArray(Md5.md5(fan), null).getAsImage());
        // The folder lies in the working directory's ./images, not in the temporary folder, so it
        // must be removed by hand.
        Files.delete(blocked);
    }

    @Test
    void xmlReadsBackTheSavedProject() throws Exception {
        String xml = new String(SaveProjectTest.entries(saveSample()).get("project.xml"), StandardCharsets.UTF_8);
        // XmlToObject returns Object, so its result is cast.
        Project project = (Project) XmlUtil.XmlToObject(xml, Project.class);

        assertEquals("Home", project.getPages().get(0).getName());
        assertEquals("Küche", project.getPages().get(1).getName());
        assertArrayEquals(Files.readAllBytes(dir.resolve("home.png")), project.getPages().get(0).getPageImage());
        // getComponent(1, 2) finds the Light that click(2, 1) created, so its arguments are in the
        // reverse order of click's.
        Component light = project.getPages().get(0).getComponent(1, 2);
        assertEquals("Light", light.getName());
        assertEquals("Switch", light.getType());
        assertEquals("L1", light.getId());
        // assertSame shows that reading the XML links the Light to the second page object itself,
        // not to a copy of it.
        assertSame(project.getPages().get(1), light.getPage());
        assertNotNull(light.getPressedImage());
    }

    @Test
    void skipsEntriesThatPointOutsideTheImagesFolder() throws Exception {
        Path file = dir.resolve("evil.c4m");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Resolved under images, "../escaped.txt" would become ./escaped.txt, the very path
            // checked below.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        fx(() -> controller.loadProject(file.toFile()));

        assertFalse(Files.exists(Paths.get("escaped.txt")));
    }
}
