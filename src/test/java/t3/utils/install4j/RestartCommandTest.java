/*
 * Checks that Install4jHelper.currentCommand rebuilds the running JVM's command line from
 * ProcessHandle. The same executable comes first, then the given extra JVM arguments, then every
 * argument the process was started with, in order.
 */
package t3.utils.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Issue 26, job 3: a restart (Studio3TApp.restartApplication, no install4j runtime here) starts
 * this program again with the command it was started with, the extra JVM argument put first.
 */
class RestartCommandTest {

    @Test
    void restartRunsTheRunningCommandAgainWithTheExtraJvmArgument() throws Exception {
        ProcessHandle.Info running = ProcessHandle.current().info();
        // If ProcessHandle reports no command or arguments on this system, orElseThrow below fails
        // the test.
        List<String> command = Install4jHelper.currentCommand(new String[] {"-Dinstall4j.keepLog=true"});

        assertEquals(running.command().orElseThrow(), command.get(0), "the same java");
        assertEquals("-Dinstall4j.keepLog=true", command.get(1));
        assertEquals(List.of(running.arguments().orElseThrow()), command.subList(2, command.size()),
                "then every argument of the running program, in order");
        // Passes only when the test JVM itself was started with this option, since it comes from
        // the running arguments.
        assertTrue(command.contains("--enable-native-access=ALL-UNNAMED"), "JVM options as started: " + command);
    }
}
