package t3.utils.explain.view;

/** TODO */
public class ExplainPanel {
}
