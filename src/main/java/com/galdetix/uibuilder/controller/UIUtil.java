/*
 * Helpers that build and query a JavaFX GridPane used as a clickable cell layout. getNewGridPane
 * fills a grid with fixed 100-pixel BorderPane cells. setOnGridClickedListener then attaches click
 * handlers that report a cell's row and column and highlight that cell. getNodeFromGridPane and
 * setNodeGridPane read and place children by column and row. Click handlers go only to children
 * present when the listener is set, so nodes added afterwards get none unless it is called again.
 */
package com.galdetix.uibuilder.controller;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Pair;

public class UIUtil {
    public static void  setOnGridClickedListener(GridPane gridPane, OnGridPaneClickListener onGridPaneClickListener) {
        for (Node node: gridPane.getChildren())
        {

            // The indices are read once here, so the handler keeps reporting this cell even if the
            // node is later moved. A child with no index counts as row 0 or column 0.
            Pair<Integer, Integer> cell = new Pair<>(
                    GridPane.getRowIndex(node) == null?0:GridPane.getRowIndex(node),
                    GridPane.getColumnIndex(node) == null?0:GridPane.getColumnIndex(node));
            node.setOnMouseClicked (new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (onGridPaneClickListener !=  null ) {
                        onGridPaneClickListener.onClicked(cell.getKey(), cell.getValue());
                    }
                    // Resetting every child first leaves at most one highlighted cell. The
                    // highlight is applied even when no listener was given.
                    for ( Node otherNode : gridPane.getChildren()) {
                        otherNode.setStyle("-fx-background-color :transparent");
                        //todo : merge these into css
                    }
                    node.setStyle("-fx-background-color :green; -fx-opacity: 0.5;");
                }
            });

        }
    }

    public static GridPane getNewGridPane(int col, int row) {
        GridPane gridPane = new GridPane();
        gridPane.setGridLinesVisible(true);
        // i walks columns and j walks rows, so a call with col 3 and row 2 adds six cells, from
        // column 0 row 0 to column 2 row 1.
        for (int i=0; i<col; i++) {
            for (int j=0; j<row; j++)
            {
                BorderPane borderPane = new BorderPane();

                borderPane.setPrefHeight(100);
                borderPane.setPrefWidth(100);
                borderPane.setMinHeight(100);
                borderPane.setMinWidth(100);

                // j is 0 once per column and i is 0 once per row, so exactly col column
                // constraints and row row constraints are added.
                if(j == 0) {
                    ColumnConstraints cc = new ColumnConstraints();
                    cc.setHgrow( Priority.SOMETIMES );
                    cc.setHalignment(HPos.CENTER);
                    gridPane.getColumnConstraints().add( cc );
                }
                if(i == 0) {
                    RowConstraints rc = new RowConstraints();
                    rc.setVgrow( Priority.SOMETIMES );
                    rc.setValignment(VPos.CENTER);
                    gridPane.getRowConstraints().add( rc );
                }
                gridPane.add(borderPane, i, j);
            }
        }
        return gridPane;
    }

    public interface OnGridPaneClickListener {
        void onClicked(int row, int column);
    }
    /**
     * Returns the first child at (col, row), or null if none is there. Children with no row or
     * column index, such as the grid lines, are passed over.
     */
    public static Node getNodeFromGridPane(GridPane gridPane, int col, int row) {
        for (Node node : gridPane.getChildren()) {
            if(Integer.valueOf(col).equals(GridPane.getColumnIndex(node)) && Integer.valueOf(row).equals(GridPane.getRowIndex(node))) {
                return node;
            }
        }

        return null;
    }
    public static void setNodeGridPane(GridPane gridPane, int col, int row, Node node) {

        gridPane.add(node, col, row);
    }

}
