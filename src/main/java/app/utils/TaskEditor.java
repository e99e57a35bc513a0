package app.utils;

/** SKEL-IMPORT */
public interface TaskEditor {
}
