/*
 * Carries the outcome of an operation on a DbUser for the owner tab. The first constructor marks
 * it Done with no failure, and the second marks it Failed and keeps the Throwable.
 */
package t3.eldanex.gui.users;

import t3.utils.query.role.DbUser;

class OperationResult {

    final UsersTab owner;
    final DbUser model;
    final OperationState state;
    /**
     * Stays null in Done results.
     */
    Throwable failure;


    public OperationResult(UsersTab owner, DbUser model) {
        this.owner = owner;
        this.model = model;
        state = OperationState.Done;
    }


    public OperationResult(UsersTab owner, DbUser model, Throwable failure) {
        this.owner = owner;
        this.model = model;
        this.failure = failure;
        state = OperationState.Failed;
    }


    public OperationState getState() {
        return state;
    }


    public DbUser getModel() {
        return model;
    }


    public Throwable getFailure() {
        return failure;
    }
}
