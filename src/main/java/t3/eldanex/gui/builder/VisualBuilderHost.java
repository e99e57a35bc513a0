package t3.eldanex.gui.builder;

/** TODO */
public interface VisualBuilderHost {
}
