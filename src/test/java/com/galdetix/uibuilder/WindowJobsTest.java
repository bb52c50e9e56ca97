/*
 * Drives the main window's controller through the helpers and fx calls of WindowTest. Each test
 * then checks the tabs, the grid cells and the form fields that the step leaves behind. The tests
 * cover the type list, adding, updating, copying and deleting pages, creating, replacing, showing
 * and deleting a component in a clicked cell, and the dialog shown when no cell is chosen.
 */
package com.galdetix.uibuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetix.uibuilder.controller.UIUtil;
import com.galdetix.uibuilder.domain.Page;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowJobsTest extends WindowTest {

    @TempDir
    Path dir;

    @Test
    void opensWithTheTypeList() {
        // The types are compared as an ordered list, so their order in combobox_type matters as
        // well.
        assertEquals(List.of("Button", "Switch", "Blind", "Dimmer", "Relay"),
                this.<ComboBox<String>>node("combobox_type").getItems());
    }

    @Test
    void addsAPageWithItsImageAsANewTab() throws Exception {
        Path image = png(dir, "home.png", 40, 30, Color.RED);
        addPage("Home", image.toString());
        addPage("Lobby", "");

        assertEquals(List.of("Home", "Lobby"), tabNames());
        // The page image is stored under ./images with the MD5 of its bytes as the file name.
        assertTrue(Files.exists(Paths.get("images", Md5.md5(Files.readAllBytes(image)))));
        // The grid's lines are a child of the grid too, with no row or column.
        GridPane grid = (GridPane) ((AnchorPane) this.<TabPane>node("tab_pane").getTabs().get(0).getContent())
                .getChildren().get(0);
        // The asserted indices, column 7 and row 4, show that the lookup returned a cell and not
        // the lines node, whose indices are null.
        Node corner = UIUtil.getNodeFromGridPane(grid, 7, 4);
        assertEquals(List.of(7, 4), List.of(GridPane.getColumnIndex(corner), GridPane.getRowIndex(corner)));
    }

    @Test
    void updatesTheSelectedPage() throws Exception {
        addPage("Home", "");
        Path image = png(dir, "lobby.png", 40, 30, Color.BLUE);
        fx(() -> {
            this.<TextField>node("textfield_page_name").setText("Lobby");
            this.<TextField>node("text_field_page_image").setText(image.toString());
            // updatePage reads the name and image fields, so both are filled before it is called,
            // and it renames the only tab.
            controller.updatePage();
        });

        assertEquals(List.of("Lobby"), tabNames());
        assertTrue(Files.exists(Paths.get("images", Md5.md5(Files.readAllBytes(image)))));
    }

    @Test
    void copiesAPageWithItsComponents() throws Exception {
        addPage("Home", "");
        click(3, 2);
        createComponent("Light", "Switch", "L1", png(dir, "on.png", 20, 20, Color.GREEN).toString(), "", 1);
        fx(() -> controller.copyPage());

        assertEquals(List.of("Home", "Home Copy"), tabNames());
        // The copy is added as tab 1 and holds the Light at the same cell (3, 2) as the original.
        assertEquals("Light", label(cell(1, 3, 2).get(0)));
    }

    @Test
    void deletesTheSelectedPage() throws Exception {
        addPage("Home", "");
        addPage("Lobby", "");
        fx(() -> {
            // deletePage acts on the selected tab, so tab 1 is selected first.
            this.<TabPane>node("tab_pane").getSelectionModel().select(1);
            controller.deletePage();
        });

        assertEquals(List.of("Home"), tabNames());
    }

    @Test
    void createsAComponentInTheClickedCellAndReplacesIt() throws Exception {
        addPage("Home", "");
        addPage("Lobby", "");
        click(2, 1);
        createComponent("Light", "Switch", "L1", png(dir, "on.png", 400, 300, Color.GREEN).toString(),
                png(dir, "off.png", 40, 40, Color.GRAY).toString(), 2);

        VBox box = cell(0, 2, 1).get(0);
        assertEquals("Light", label(box));
        // The 400 × 300 icon is shown 200 wide, fitted into 200 × 200 as 200 × 150.
        assertEquals(200, ((ImageView) box.getChildren().get(0)).getImage().getWidth());

        click(2, 1);
        createComponent("Lamp", "Dimmer", "L2", "", "", 0);
        // Creating in a filled cell replaces the box there rather than adding a second one.
        assertEquals(1, cell(0, 2, 1).size());
        assertEquals("Lamp", label(cell(0, 2, 1).get(0)));
        // Even with empty icon paths, the replacement still shows an image.
        assertNotNull(((ImageView) cell(0, 2, 1).get(0).getChildren().get(0)).getImage());
    }

    @Test
    void clickingAFilledCellShowsItsFields() throws Exception {
        addPage("Home", "");
        addPage("Lobby", "");
        click(4, 0);
        createComponent("Blind", "Blind", "B1", png(dir, "b.png", 20, 20, Color.GREEN).toString(), "", 2);
        click(5, 0);
        // Clicking the empty cell (5, 0) leaves the name field empty.
        assertEquals("", this.<TextField>node("text_field_name").getText());

        click(4, 0);
        ComboBox<Page> targetPage = node("combobox_page");
        assertEquals("Blind", this.<TextField>node("text_field_name").getText());
        assertEquals("Blind", this.<ComboBox<String>>node("combobox_type").getValue());
        assertEquals("B1", this.<TextField>node("text_field_id").getText());
        // After a click on a filled cell, the icon field shows "BinaryImage" rather than a file
        // path.
        assertEquals("BinaryImage", this.<TextField>node("text_field_icon").getText());
        // The selected page is the same object as item 2 that was chosen when the Blind was
        // created.
        assertSame(targetPage.getItems().get(2), targetPage.getValue());
    }

    @Test
    void deletesTheComponentInTheClickedCell() throws Exception {
        addPage("Home", "");
        click(1, 1);
        createComponent("Light", "Relay", "R1", "", "", 0);
        click(1, 1);
        // deleteComponent acts on the last clicked cell, so the cell is clicked again first.
        fx(() -> controller.deleteComponent());

        assertTrue(cell(0, 1, 1).isEmpty());
    }

    @Test
    void createWithNoClickedCellAsksForOne() throws Exception {
        addPage("Home", "");
        // No cell was clicked, so nothing is created. Instead, a window other than the main stage
        // shows the text "Select a field please" as the first child of its VBox.
        createComponent("Light", "Button", "B1", "", "", 0);

        assertTrue(cell(0, 0, 0).isEmpty());
        assertTrue(javafx.stage.Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
                .anyMatch(w -> ((VBox) ((Stage) w).getScene().getRoot()).getChildren().get(0) instanceof Text
                        && ((Text) ((VBox) ((Stage) w).getScene().getRoot()).getChildren().get(0)).getText()
                                .equals("Select a field please")));
    }
}
