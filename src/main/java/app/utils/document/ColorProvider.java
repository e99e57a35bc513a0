/*
 * Supplies an SWT Color on demand; fits a lambda or a method reference.
 */
package app.utils.document;

import org.eclipse.swt.graphics.Color;

@FunctionalInterface
public interface ColorProvider
{
  Color getColor();
}
