/*
 * Callback interface that performs a model change and then shows the changed model.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Runs a change of the data masking model on the UI thread and then shows the changed model.
 */
public interface ModelRunner {

    void runInModel(Runnable change);
}
