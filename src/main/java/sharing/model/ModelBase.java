/*
 * Subclasses read the payload through data, which is never null: a missing context becomes an
 * empty ModelContext.
 */
package sharing.model;

/**
 * A Team Sharing notification; the subclasses are its kinds, reading their values from the
 * payload.
 */
public class ModelBase {

    protected final ModelContext data;

    public ModelBase(ModelContext context) {
        this.data = context == null ? new ModelContext() : context;
    }
}
