/*
 * Bridges an SWT selection to a plain Runnable, so link rows can attach their actions as lambdas.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionAdapter extends SelectionAdapter
{
    final AbstractActivationPage page;
    final Runnable action;

    RunnableSelectionAdapter(AbstractActivationPage page, Runnable action)
    {
        this.page = page;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        action.run();
    }
}
