package t3.eldanex.gui.whatsnew;

/** TODO */
public class WhatsNewDialog {
}
