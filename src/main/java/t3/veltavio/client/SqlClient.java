package t3.veltavio.client;

/** TODO */
public class SqlClient {
}
