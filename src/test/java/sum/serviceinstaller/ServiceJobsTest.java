/*
 * Each test sets up a fake installation under the test user's home, runs Main as root through
 * MainProcess.runOn with a chosen Linux flavor, and checks what changed on the host. After
 * install, the checks look for the init script, a start link in /etc/rc2.d, a running NodeManager
 * process and the install log. After uninstall, they check that those are gone, that
 * /var/log/sum4jta is removed and that a separately started sumap process has ended. The home tree
 * is rebuilt before each test and deleted after it, so tests do not share installation files.
 */
package sum.serviceinstaller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs install and uninstall as root through sudo, with the stand-ins in stubs/. They change
 * /etc/init.d, the rc folders, /home and /var/log on this host.
 */
class ServiceJobsTest {
    /**
     * Passed as Main's second argument; the error test shows install looking for /home/<user>/.
     */
    private static final String USER = "sum4jta-test";
    private static final Path HOME = Paths.get("/home", USER);
    private static final Path INSTALLATION = HOME.resolve("ThinkingSoftware/RaceCatcher");
    /**
     * Install writes here, and the Debian test reads it back for the running NodeManager message.
     */
    private static final Path INSTALL_LOG = INSTALLATION.resolve("sum4jta/log/install_nm_service");
    private static final Path INIT_SCRIPT = Paths.get("/etc/init.d/sum4jta");

    @BeforeEach
    void createInstallation() throws IOException {
        Files.createDirectories(INSTALL_LOG.getParent());
        Files.createDirectories(INSTALLATION.resolve("bin"));
        // REPLACE_EXISTING lets setup succeed even if a copy from an earlier run was left behind.
        Files.copy(Paths.get("stubs/sum4jta"), INSTALLATION.resolve("bin/sum4jta"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterEach
    void removeInstallation() throws IOException {
        try (Stream<Path> paths = Files.walk(HOME)) {
            // Reverse ordering puts each child before its parent, so deletion runs deepest first
            // and each folder is already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void installsAndUninstallsOnDebian() throws Exception {
        String output = MainProcess.runOn("Debian", "install", USER);
        assertTrue(output.contains("Success installing service"), output);
        assertTrue(Files.exists(INIT_SCRIPT));
        assertTrue(registered(), "sum4jta is linked into /etc/rc2.d");
        assertTrue(nodeManagerRunning());
        assertTrue(Files.readString(INSTALL_LOG).contains("NodeManager is running"));

        uninstallWithSumapRunning("Debian");
    }

    @Test
    void suseRegistersThroughChkconfig() throws Exception {
        String output = MainProcess.runOn("SUSE", "install", USER);
        assertTrue(output.contains("Success installing service"), output);
        // Only the SUSE path must show the update-rc.d command carried through chkconfig.
        assertTrue(output.contains("chkconfig: update-rc.d sum4jta defaults"), output);
        assertTrue(registered(), "sum4jta is linked into /etc/rc2.d");
        assertTrue(nodeManagerRunning());

        output = uninstallWithSumapRunning("SUSE");
        assertTrue(output.contains("chkconfig: update-rc.d -f sum4jta remove"), output);
    }

    @Test
    void errorsAreReported() throws Exception {
        String output = MainProcess.runOn("Debian", "install", "sum4jta-nobody");
        assertTrue(output.contains("There is no folder /home/sum4jta-nobody/"), output);
        assertTrue(output.contains("Failed to install NodeManager as a Service."), output);

        // Uninstall takes no user argument; with Plan9 as the flavor, it must report that the
        // flavor could not be found.
        output = MainProcess.runOn("Plan9", "uninstall");
        assertTrue(output.contains("Error. Could not get linux flavor"), output);
    }

    // Main ignores these results, so the uninstaller is called here as Main calls it.
    @Test
    void uninstallerReturnsTrueWhenItsStepsSucceed() throws Exception {
        // This is static, so it stays true for any later test in the same JVM.
        Main.debianFlavor = true;
        final ServiceUninstaller serviceUninstaller = new ServiceUninstaller();
        // Started first so stopSumapProcesses has a live process to stop.
        final Process sumap = new ProcessBuilder("stubs/sumap").start();
        try {
            assertTrue(serviceUninstaller.uninstall());
            assertTrue(serviceUninstaller.stopSumapProcesses());
            assertTrue(sumap.waitFor(10, TimeUnit.SECONDS), "the sumap process has not ended");
        } finally {
            // Kills sumap if an assertion failed before it ended, so no stray process outlives the
            // test.
            sumap.destroy();
        }
    }

    /**
     * Starts sumap, runs uninstall for the flavor, and checks that every install effect is gone
     * and sumap ended. It returns the output so callers can add flavor-specific checks.
     */
    private static String uninstallWithSumapRunning(String flavor) throws Exception {
        final Process sumap = new ProcessBuilder("stubs/sumap").start();
        try {
            String output = MainProcess.runOn(flavor, "uninstall");
            assertTrue(output.contains("Success uninstalling service"), output);
            assertFalse(Files.exists(INIT_SCRIPT));
            assertFalse(registered(), "sum4jta is still linked into /etc/rc2.d");
            assertFalse(Files.exists(Paths.get("/var/log/sum4jta")));
            assertFalse(nodeManagerRunning());
            assertTrue(sumap.waitFor(10, TimeUnit.SECONDS), "the sumap process has not ended");
            return output;
        } finally {
            sumap.destroy();
        }
    }

    private static boolean registered() throws IOException {
        // The glob matches any two-character sequence number, such as S20sum4jta, so the check
        // does not depend on the number chosen.
        try (DirectoryStream<Path> links = Files.newDirectoryStream(Paths.get("/etc/rc2.d"), "S??sum4jta")) {
            return links.iterator().hasNext();
        }
    }

    // The same check as the install script's: a ps -ef line naming both NodeManager and RaceCatcher.
    private static boolean nodeManagerRunning() throws Exception {
        final Process ps = new ProcessBuilder("ps", "-ef").start();
        // All output is read before waitFor, so ps cannot stall on a full pipe.
        final String lines = new String(ps.getInputStream().readAllBytes());
        ps.waitFor();
        return lines.lines().anyMatch(line -> line.contains("NodeManager") && line.contains("RaceCatcher"));
    }
}
