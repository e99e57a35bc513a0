package app.utils;

/* SKELETON */
public class ValueConversions {
}
