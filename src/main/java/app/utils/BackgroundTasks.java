package app.utils;

public class BackgroundTasks {
}
