package app.eldanex.gui;

/** SKEL-IMPORT */
public class TargetSelectorBar {
}
