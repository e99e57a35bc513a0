package app.eldanex.gui;

/** TODO */
public class PhaseMessage {
}
