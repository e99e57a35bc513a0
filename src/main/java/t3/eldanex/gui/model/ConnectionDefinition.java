package t3.eldanex.gui.model;

/** SKEL-IMPORT */
public class ConnectionDefinition {
}
