package app.utils;

public class BrowserFactory {
}
