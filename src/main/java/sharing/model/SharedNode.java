/*
 * Model type that adds nothing to ModelBase except a constructor taking a context.
 */
package sharing.model;

public class SharedNode extends ModelBase {

    public SharedNode(ModelContext context) {
        super(context);
    }
}
