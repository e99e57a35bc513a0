package app.history;

/* SKELETON */
public class ConfigTreeView {
}
