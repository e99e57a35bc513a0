package t3.utils.telemetry; public class Telemetry { public static final Telemetry INSTANCE = new Telemetry(); }
