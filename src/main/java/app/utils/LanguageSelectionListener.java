package app.utils;

/* SKELETON */
public class LanguageSelectionListener {
}
