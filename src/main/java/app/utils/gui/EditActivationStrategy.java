package app.utils.gui;

/** SKEL-IMPORT */
public class EditActivationStrategy {
}
