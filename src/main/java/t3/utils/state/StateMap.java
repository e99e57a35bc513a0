package t3.utils.state;

/** SKEL-IMPORT */
public class StateMap {
}
