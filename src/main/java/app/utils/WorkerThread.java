package app.utils;

/** SKELETON */
public class WorkerThread {
}
