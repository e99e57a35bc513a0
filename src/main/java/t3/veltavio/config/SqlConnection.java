package t3.veltavio.config;

/** TODO */
public class SqlConnection {
}
