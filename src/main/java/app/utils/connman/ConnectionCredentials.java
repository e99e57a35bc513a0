package app.utils.connman;

public class ConnectionCredentials {
}
