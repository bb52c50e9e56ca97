/*
 * Stand-in for the VBoxBuilder of JavaFX 8, which later JavaFX releases dropped and no registry
 * serves. It builds a plain VBox with only the members that MainController calls.
 */
package javafx.scene.layout;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;

public class VBoxBuilder {

    private final VBox vbox = new VBox();

    public static VBoxBuilder create() {
        return new VBoxBuilder();
    }

    public VBoxBuilder children(Node... children) {
        vbox.getChildren().addAll(children);
        return this;
    }

    public VBoxBuilder alignment(Pos alignment) {
        vbox.setAlignment(alignment);
        return this;
    }

    public VBoxBuilder padding(Insets padding) {
        vbox.setPadding(padding);
        return this;
    }

    public VBox build() {
        return vbox;
    }
}
