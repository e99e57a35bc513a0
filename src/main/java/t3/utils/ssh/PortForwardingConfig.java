/*
 * Holds one tunnel's local and remote endpoints as immutable values.
 */
package t3.utils.ssh;

/**
 * A local port forwarded through an SSH tunnel to a host and port behind the SSH server.
 */
public record PortForwardingConfig(String localHost, int localPort, String remoteHost, int remotePort) {

    @Override
    public String toString() {
        return localHost + ":" + localPort + " \u2192 " + remoteHost + ":" + remotePort;
    }
}
