package t3.utils.gui.osx;

/** TODO */
public class CocoaUIEnhancer {
}
