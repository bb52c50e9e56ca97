/*
 * Base for window tests: a static block starts the JavaFX toolkit once and keeps it alive after
 * windows close. Each test opens a new Window, calling init and then start on the FX thread. It
 * takes the MainController bean from that window's context, and afterwards closes the stage and
 * stops the window. Helpers fill form fields found by node id, call controller actions, read tabs
 * and grid cells, fire mouse clicks, and write solid-colour PNG files. Every UI change goes
 * through fx, which waits for the step to end on the FX thread.
 */
package com.galdetix.uibuilder;

import com.galdetix.uibuilder.controller.MainController;
import com.galdetix.uibuilder.domain.Page;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the program's window as its start does, with a fresh Spring context for each test, and
 * runs steps on the JavaFX thread as a user's clicks would.
 */
abstract class WindowTest {

    static {
        // Platform.startup throws if the toolkit is already running, so it sits in a static block
        // that runs once for all subclasses.
        Platform.startup(() -> {
        });
        // Without this, closing the last stage after the first test would shut the toolkit down,
        // and later tests could not run steps on the FX thread.
        Platform.setImplicitExit(false);
    }

    /**
     * Unlike Runnable, a step may throw checked exceptions, which fx hands back to the test.
     */
    interface Step {
        void run() throws Exception;
    }

    UiBuilderApplication.Window window;
    Stage stage;
    MainController controller;

    @BeforeEach
    void open() throws Exception {
        window = new UiBuilderApplication.Window();
        // init runs on the test thread before start, the order an application launch uses; it must
        // set context, which is read after start returns.
        window.init();
        fx(() -> {
            stage = new Stage();
            window.start(stage);
        });
        controller = window.context.getBean(MainController.class);
    }

    @AfterEach
    void close() throws Exception {
        // The stage is closed on the FX thread before stop runs.
        fx(() -> stage.close());
        window.stop();
    }

    /**
     * Queues the step and blocks on get until it ends, so the caller sees its effects; a failure
     * comes back wrapped in an ExecutionException. It must not be called from the FX thread, since
     * get would wait on a task queued behind itself.
     */
    static void fx(Step step) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get();
    }

    void addPage(String name, String image) throws Exception {
        fx(() -> {
            this.<TextField>node("textfield_page_name").setText(name);
            this.<TextField>node("text_field_page_image").setText(image);
            controller.addPage();
        });
    }

    /** Fills the component fields, with the target page picked by its place in the box. */
    void createComponent(String name, String type, String id, String icon, String pressedIcon, int targetPage)
            throws Exception {
        fx(() -> {
            this.<TextField>node("text_field_name").setText(name);
            this.<ComboBox<String>>node("combobox_type").getSelectionModel().select(type);
            this.<TextField>node("text_field_id").setText(id);
            this.<TextField>node("text_field_icon").setText(icon);
            this.<TextField>node("text_field_icon_pressed").setText(pressedIcon);
            // select(int) picks by index, so targetPage 0 is the first page in the box.
            this.<ComboBox<Page>>node("combobox_page").getSelectionModel().select(targetPage);
            controller.createComponent();
        });
    }

    List<String> tabNames() {
        return this.<TabPane>node("tab_pane").getTabs().stream().map(Tab::getText).collect(Collectors.toList());
    }

    String label(VBox box) {
        // The text is taken from the box's second child, which must be a Label.
        return ((Label) box.getChildren().get(1)).getText();
    }

    @SuppressWarnings("unchecked")
    <T> T node(String id) {
        // Looks up the node by its CSS id; the cast is unchecked, so asking for the wrong type
        // fails at the caller's assignment.
        return (T) stage.getScene().lookup("#" + id);
    }

    /** The component boxes standing in a cell of a tab's grid. */
    List<VBox> cell(int tab, int col, int row) {
        TabPane tabPane = node("tab_pane");
        // The grid is expected to be the first child of the AnchorPane that forms the tab's
        // content.
        GridPane grid = (GridPane) ((AnchorPane) tabPane.getTabs().get(tab).getContent()).getChildren().get(0);
        return grid.getChildren().stream()
                .filter(n -> n instanceof VBox && GridPane.getColumnIndex(n) == col && GridPane.getRowIndex(n) == row)
                .map(n -> (VBox) n).collect(Collectors.toList());
    }

    /** Clicks the topmost node in a cell of the selected tab's grid. */
    void click(int col, int row) throws Exception {
        TabPane tabPane = node("tab_pane");
        GridPane grid = (GridPane) ((AnchorPane) tabPane.getSelectionModel().getSelectedItem().getContent())
                .getChildren().get(0);
        Node target = null;
        for (Node n : grid.getChildren()) {
            // The last match is kept, and later children are drawn on top; with a pane and then a
            // VBox in one cell, the VBox is clicked.
            if (GridPane.getColumnIndex(n) != null && GridPane.getColumnIndex(n) == col && GridPane.getRowIndex(n) == row)
                target = n;
        }
        Node clicked = target;
        // The event is a single primary-button click at 0,0 with the button down and the mouse
        // still since the press. If the cell held no node, clicked is null, and the failure comes
        // back through fx.
        fx(() -> Event.fireEvent(clicked, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null)));
    }

    static Path png(Path dir, String name, int width, int height, Color color) throws Exception {
        // TYPE_INT_RGB has no alpha, so the fill is fully opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }
}
