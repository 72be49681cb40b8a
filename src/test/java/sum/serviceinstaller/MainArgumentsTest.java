/*
 * Runs Main in a child process through MainProcess and checks the usage message it prints, first
 * with no arguments and then with only install.
 */
package sum.serviceinstaller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainArgumentsTest {

    @Test
    void missingArgumentsAreReported() throws Exception {
        String output = MainProcess.run();
        assertTrue(output.contains("First required argument: - 'install' or 'uninstall"), output);

        // Once the first argument is given, the missing user name is the next thing reported.
        output = MainProcess.run("install");
        assertTrue(output.contains(
                "Second arg required: name of the user where the installation has been configured"), output);
    }
}
