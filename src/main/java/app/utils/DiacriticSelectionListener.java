package app.utils;

/* SKELETON */
public class DiacriticSelectionListener {
}
