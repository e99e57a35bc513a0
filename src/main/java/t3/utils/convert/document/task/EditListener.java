package t3.utils.convert.document.task;

/** SKEL-IMPORT */
public class EditListener {
}
