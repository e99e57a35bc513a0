package t3.eldanex.gui.editors;

/* SKELETON */
public class MenuState {
}
