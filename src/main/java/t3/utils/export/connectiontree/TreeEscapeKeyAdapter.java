/*
 * Clears the whole selection of the given tree when Escape is pressed; other keys are ignored, and
 * the stored owner panel is not used by this listener.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Tree;

import app.eldanex.gui.TreePanel;

public class TreeEscapeKeyAdapter extends KeyAdapter {
  final Tree tree;
  final TreePanel owner;

  public TreeEscapeKeyAdapter(TreePanel owner, Tree tree) {
    this.owner = owner;
    this.tree = tree;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if (e.keyCode == SWT.ESC) {
      tree.deselectAll();
    }
  }
}
