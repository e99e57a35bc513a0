package t3.eldanex.mongodb.app;

public class DesktopLauncher {
}
