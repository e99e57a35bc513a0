package t3.utils.shortcuts;

/** TODO saved-queries */
public class Accelerators {
}
