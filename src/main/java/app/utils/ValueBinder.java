package app.utils;

/* SKELETON */
public class ValueBinder {
}
