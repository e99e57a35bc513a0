package app.utils;

/** SKEL-IMPORT */
public class ThreadFactories {
}
