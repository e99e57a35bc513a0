/*
 * A mutable set of flags saying which document actions a view currently allows, plus the view it
 * describes. Every flag starts false and changes only through its own setter. Nothing here derives
 * one flag from another or checks combinations, so whoever fills the state decides them, and
 * readers only query it.
 */
package app.utils.docsview;

/**
 * Which document actions a view allows for its current selection.
 */
public class ViewActionState {

  /**
   * Typed as Object so any view can be described; callers must cast what getView returns.
   */
  private final Object view;
  /**
   * Like every flag here it stays false until set, so a new state allows no action at all.
   */
  private boolean hasDocuments;
  private boolean insertEnabled;
  private boolean collectionEditable;
  private boolean updateEnabled;
  /**
   * Single and multiple copying are separate flags, set independently of each other.
   */
  private boolean copySingleEnabled;
  private boolean copyMultipleEnabled;
  private boolean followReferenceEnabled;
  /**
   * Single and multiple removal are separate flags as well; enabling one does not change the
   * other.
   */
  private boolean removeEnabled;
  private boolean removeMultipleEnabled;
  private boolean editEnabled;
  private boolean viewEnabled;

  /**
   * @param view the view the state describes
   */
  public ViewActionState(Object view) {
    this.view = view;
  }

  public Object getView() {
    return view;
  }

  public boolean hasDocuments() {
    return hasDocuments;
  }

  public void setHasDocuments(boolean hasDocuments) {
    this.hasDocuments = hasDocuments;
  }

  public boolean isInsertEnabled() {
    return insertEnabled;
  }

  public void setInsertEnabled(boolean insertEnabled) {
    this.insertEnabled = insertEnabled;
  }

  public boolean isCollectionEditable() {
    return collectionEditable;
  }

  public void setCollectionEditable(boolean collectionEditable) {
    this.collectionEditable = collectionEditable;
  }

  public boolean isUpdateEnabled() {
    return updateEnabled;
  }

  public void setUpdateEnabled(boolean updateEnabled) {
    this.updateEnabled = updateEnabled;
  }

  public boolean isCopySingleEnabled() {
    return copySingleEnabled;
  }

  public void setCopySingleEnabled(boolean copySingleEnabled) {
    this.copySingleEnabled = copySingleEnabled;
  }

  public boolean isCopyMultipleEnabled() {
    return copyMultipleEnabled;
  }

  public void setCopyMultipleEnabled(boolean copyMultipleEnabled) {
    this.copyMultipleEnabled = copyMultipleEnabled;
  }

  public boolean isFollowReferenceEnabled() {
    return followReferenceEnabled;
  }

  public void setFollowReferenceEnabled(boolean followReferenceEnabled) {
    this.followReferenceEnabled = followReferenceEnabled;
  }

  public boolean isRemoveEnabled() {
    return removeEnabled;
  }

  public void setRemoveEnabled(boolean removeEnabled) {
    this.removeEnabled = removeEnabled;
  }

  public boolean isRemoveMultipleEnabled() {
    return removeMultipleEnabled;
  }

  public void setRemoveMultipleEnabled(boolean removeMultipleEnabled) {
    this.removeMultipleEnabled = removeMultipleEnabled;
  }

  public boolean isEditEnabled() {
    return editEnabled;
  }

  public void setEditEnabled(boolean editEnabled) {
    this.editEnabled = editEnabled;
  }

  public boolean isViewEnabled() {
    return viewEnabled;
  }

  public void setViewEnabled(boolean viewEnabled) {
    this.viewEnabled = viewEnabled;
  }
}
