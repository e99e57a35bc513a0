/*
 * Builds an FXCanvas inside an SWT grid parent whose scene is a BorderPane. It holds a fixed
 * header VBox on top and a ScrollPane around a content VBox in the centre. Callers fill it with
 * addHeader and addNode, and empty both areas with clear before showing new data. The scene is set
 * once in the constructor and the two VBoxes are reused.
 */
package t3.utils.gui.fx.controls;

import javafx.embed.swt.FXCanvas;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A JavaFX panel embedded in SWT: a header area above a scrolling column of nodes (the schema
 * explorer's statistics and charts).
 */
public class ContextItem {
    private final FXCanvas canvas;
    private final VBox header = new VBox();
    private final VBox content = new VBox();

    /**
     * @param parent        the SWT parent, laid out with a GridLayout
     * @param grabWidth     whether the panel takes the spare width
     * @param grabHeight    whether the panel takes the spare height
     * @param contentWidth  the preferred width of the content column, in pixels
     */
    public ContextItem(Composite parent, boolean grabWidth, boolean grabHeight, int contentWidth) {
        canvas = new FXCanvas(parent, SWT.NONE);
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabWidth, grabHeight));
        // This is only a preferred width; fit-to-width below stretches the column to the scroll
        // pane's viewport.
        content.setPrefWidth(contentWidth);
        // Leaves ten pixels of space below the last node.
        content.setPadding(new Insets(0, 0, 10, 0));
        final ScrollPane scroller = new ScrollPane(content);
        scroller.setFitToWidth(true);
        final BorderPane root = new BorderPane(scroller);
        // The header in the top region stays still while the centre scrolls.
        root.setTop(header);
        canvas.setScene(new Scene(root));
    }

    /**
     * Removes every header and content node.
     */
    public void clear() {
        header.getChildren().clear();
        content.getChildren().clear();
    }

    /**
     * Adds a node to the header, which stays in place while the content scrolls.
     */
    public void addHeader(Node node) {
        header.getChildren().add(node);
    }

    /**
     * Appends a node to the scrolling content.
     */
    public void addNode(Node node) {
        content.getChildren().add(node);
    }
}
