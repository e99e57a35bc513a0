/*
 * Represents a view node that also stores its definition, parsed once from the view's
 * listCollections options into a record. toCommandDocument turns that record back into a create
 * command for the server.
 */
package t3.utils.tree;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A view in the connection tree: a collection node that also knows its definition (the source
 * collection, the pipeline and the collation), so it can be created again under another name.
 */
public class TableEditorPage extends ViewNode {

    private final ViewDefinition viewDefinition;

    /**
     * @param name    the view's name
     * @param group   the database's views group
     * @param options the "options" of the view's listCollections entry (viewOn, pipeline,
     *                collation)
     */
    public TableEditorPage(String name, GroupNode group, Document options) {
        super(name, group, "view");
        // Missing options give an empty definition: no viewOn, an empty pipeline and no collation.
        this.viewDefinition = ViewDefinition.of(name, options == null ? new Document() : options);
    }

    public ViewDefinition getViewDefinition() {
        return viewDefinition;
    }

    /**
     * What a view is made of.
     */
    public record ViewDefinition(String name, String viewOn, List<Document> pipeline, Document collation) {

        static ViewDefinition of(String name, Document options) {
            // Copies the pipeline, so later changes to the options document do not reach the
            // record.
            final List<Document> pipeline = new ArrayList<>(options.getList("pipeline", Document.class, List.of()));
            return new ViewDefinition(name, options.getString("viewOn"), pipeline, options.get("collation", Document.class));
        }

        /**
         * The "create" command that makes this view.
         */
        public Document toCommandDocument() {
            final Document command = new Document("create", name)
                    .append("viewOn", viewOn)
                    .append("pipeline", new ArrayList<>(pipeline));
            // The collation is sent only when present: a view "v" on "orders" with one $match
            // stage and no collation gives create "v", viewOn "orders" and a pipeline holding that
            // stage.
            if (collation != null) {
                command.append("collation", collation);
            }
            return command;
        }
    }
}
