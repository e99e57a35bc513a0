package t3.utils.progress;

/** TODO */
public class Progress {
}
