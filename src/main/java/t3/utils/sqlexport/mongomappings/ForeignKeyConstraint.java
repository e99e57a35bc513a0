/*
 * Adds a mutable constraint name to the drop behavior and listeners it inherits from
 * ConstraintSpec.
 */
package t3.utils.sqlexport.mongomappings;

/**
 * The link of a child table to its parent table: the name of the foreign key constraint.
 */
public class ForeignKeyConstraint extends ConstraintSpec {

    private String name;

    public ForeignKeyConstraint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
