/*
 * A plain Composite subclass adding nothing beyond the parent constructor.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.widgets.Composite;

public class CodeComposite extends Composite
{
    public CodeComposite(Composite parent, int style)
    {
        super(parent, style);
    }
}
