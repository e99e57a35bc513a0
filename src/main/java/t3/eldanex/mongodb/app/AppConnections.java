package t3.eldanex.mongodb.app;

/** TODO */
public class AppConnections {
}
