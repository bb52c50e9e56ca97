/*
 * Builds pages and components through the window, saves them to a .c4m zip, and unpacks every
 * entry into a map from name to bytes. The tests check that the five project files are there, that
 * image entries are named by their 32-digit MD5, and how many INSERT lines project.sql holds for
 * each table. They also cover a path that cannot be written, the quoting of SQL values, saving
 * twice to one file and an icon shared by two components.
 */
package com.galdetix.uibuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.control.Label;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveProjectTest extends WindowTest {

    @TempDir
    Path dir;

    /**
     * Reads every zip entry fully into the map under its name; a later entry with the same name
     * would replace an earlier one.
     */
    static Map<String, byte[]> entries(Path zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.toFile()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Splits project.sql on the platform line separator and keeps the lines that start with
     * "INSERT INTO table ". The trailing space stops "page" from also matching "page_component".
     */
    static List<String> inserts(Map<String, byte[]> entries, String table) {
        return Arrays.stream(new String(entries.get("project.sql")).split(System.lineSeparator()))
                .filter(line -> line.startsWith("INSERT INTO " + table + " ")).collect(Collectors.toList());
    }

    @Test
    void savesEveryPartOfTheProjectInOneZip() throws Exception {
        Path pageImage = png(dir, "home.png", 40, 30, Color.RED);
        addPage("Home", pageImage.toString());
        addPage("O'Neil", "");
        click(2, 1);
        // Fitted into 200 × 200, a 400 × 300 icon is scaled by 200/400 to 200 × 150, and a 300 ×
        // 400 icon becomes 150 × 200.
        createComponent("Light", "Switch", "L1", png(dir, "on.png", 400, 300, Color.GREEN).toString(),
                png(dir, "off.png", 300, 400, Color.GRAY).toString(), 2);
        Path file = dir.resolve("project.c4m");
        fx(() -> controller.saveProject(file.toFile()));

        Map<String, byte[]> entries = entries(file);
        assertEquals("Saved.", this.<Label>node("label_left_status").getText());
        for (String name : List.of("project.json", "project.xml", "project.yaml", "project.proto", "project.sql")) {
            assertTrue(entries.get(name).length > 0, name);
        }
        String json = new String(entries.get("project.json"));
        assertTrue(json.contains("\"Home\"") && json.contains("\"O'Neil\""));

        // The page image as given, and both icons fitted into 200 × 200.
        String pageImageName = Md5.md5(Files.readAllBytes(pageImage));
        // The page image is stored byte for byte, unlike the icons.
        assertArrayEquals(Files.readAllBytes(pageImage), entries.get(pageImageName));
        List<String> sizes = new ArrayList<>();
        for (String name : entries.keySet()) {
            // Names of 32 lowercase hex digits are image entries, in the format Md5.md5 produces;
            // the other entries are the project.* files.
            if (name.matches("[0-9a-f]{32}") && !name.equals(pageImageName)) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(entries.get(name)));
                sizes.add(image.getWidth() + "x" + image.getHeight());
            }
        }
        Collections.sort(sizes);
        assertEquals(List.of("150x200", "200x150"), sizes);

        // file_byte_array counts 3 rows: the page image and the two icons. Each page has one
        // project_page link, and the one component has one page_component link.
        Map<String, Integer> rows = Map.of("project", 1, "page", 2, "component", 1, "file_byte_array", 3,
                "project_page", 2, "page_component", 1);
        rows.forEach((table, count) -> assertEquals(count, inserts(entries, table).size(), table));
    }

    @Test
    void saysWhenTheFileCannotBeWritten() throws Exception {
        addPage("Home", "");
        // The folder does not exist, so writing the zip fails and the status must say so.
        fx(() -> controller.saveProject(dir.resolve("no-such-folder").resolve("project.c4m").toFile()));

        assertEquals("Not saved.", this.<Label>node("label_left_status").getText());
    }

    @Test
    void sqlValuesLeaveIntegersAndNullBareAndQuoteTheRest() throws Exception {
        addPage("O'Neil", "");
        Path file = dir.resolve("project.c4m");
        fx(() -> controller.saveProject(file.toFile()));

        Map<String, byte[]> entries = entries(file);
        // The project row has a single integer column I, which is written without quotes.
        assertTrue(inserts(entries, "project").get(0).matches("INSERT INTO project \\(I\\) VALUES \\(\\d+\\);"));
        String page = inserts(entries, "page").get(0);
        // The apostrophe is doubled inside quotes, and the page's missing image is written as a
        // bare null, not the string 'null'.
        assertTrue(page.contains("'O''Neil'") && page.contains("null") && !page.contains("'null'"), page);
    }

    @Test
    void savingAgainKeepsOneCopyOfTheRows() throws Exception {
        addPage("Home", "");
        click(0, 0);
        createComponent("Light", "Button", "B1", "", "", 1);
        Path file = dir.resolve("project.c4m");
        fx(() -> controller.saveProject(file.toFile()));
        addPage("Lobby", "");
        // The second save goes to the same file after a page is added; the counts below show the
        // earlier rows were not kept alongside the new ones.
        fx(() -> controller.saveProject(file.toFile()));

        Map<String, byte[]> entries = entries(file);
        assertEquals(1, inserts(entries, "project").size());
        assertEquals(2, inserts(entries, "page").size());
        assertEquals(1, inserts(entries, "component").size());
    }

    @Test
    void savesAnImageSharedByTwoComponentsOnce() throws Exception {
        addPage("Home", "");
        String icon = png(dir, "on.png", 20, 20, Color.GREEN).toString();
        click(0, 0);
        createComponent("Light", "Button", "B1", icon, icon, 0);
        click(1, 0);
        createComponent("Lamp", "Button", "B2", icon, icon, 0);
        Path file = dir.resolve("project.c4m");
        fx(() -> controller.saveProject(file.toFile()));

        Map<String, byte[]> entries = entries(file);
        // Both components use one icon file for both of their images, so there is one image entry.
        // Added to the five project files, that gives 6 entries.
        assertEquals(6, entries.size());
        assertEquals(2, inserts(entries, "component").size());
    }
}
