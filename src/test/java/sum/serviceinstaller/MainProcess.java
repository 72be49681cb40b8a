package sum.serviceinstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts Main in a child process, as users start it, and returns what it printed on standard
 * output and error.
 */
final class MainProcess {

    private MainProcess() {
    }

    static String run(String... args) throws Exception {
        return start(new ArrayList<String>(), args);
    }

    /**
     * Runs Main through sudo on a host whose kernel names the flavor, see stubs/linux-flavor.
     */
    static String runOn(String flavor, String... args) throws Exception {
        return start(new ArrayList<String>(Arrays.asList("sudo", "stubs/linux-flavor", flavor)), args);
    }

    private static String start(List<String> command, String... args) throws Exception {
        command.addAll(Arrays.asList("java", "-cp", "target/classes", "sum.serviceinstaller.Main"));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
