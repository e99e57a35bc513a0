package app.utils;

/* SKELETON */
public class CaseSensitiveSelectionListener {
}
