package t3.utils.explain.view;

/** TODO */
public enum ExplainPanelType {
}
