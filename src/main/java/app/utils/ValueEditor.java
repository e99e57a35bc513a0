package app.utils;

/* SKELETON */
public class ValueEditor {
}
