package app.utils;

/** SKEL-IMPORT */
public class ResultBinder {
}
