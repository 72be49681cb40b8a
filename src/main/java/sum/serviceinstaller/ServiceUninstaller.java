/*
 * Uninstalls the sum4jta service and then stops a running sumap process, each step done by writing
 * a small shell script to the temp directory and running it through bash. The distribution flags
 * that main sets in Main decide which uninstall script is used. Stopping is a two-stage chain: a
 * find script prints a PID, which is checked to be numeric and then placed into a kill script run
 * under sudo. Every helper returns a path or null and a boolean outcome, and each temporary script
 * is deleted in a finally block after it runs.
 */
package sum.serviceinstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServiceUninstaller {

    /**
     * Both scripts stop the service, deregister it, and delete the init script and the log
     * directory. They differ only in the stop and deregistration commands. Both end with exit 0,
     * so runUninstallScript sees status 0 whenever bash reaches the end.
     */
    final static String  debianUninstallScript =
        "#!/bin/sh \n" +
        "/etc/init.d/sum4jta  stop \n" +
        "/usr/sbin/update-rc.d  -f  sum4jta  remove \n" +
        "#remove file /etc/init.d/sum4jta \n" +
        "rm -rf /etc/init.d/sum4jta \n" +
        "# remove log directory \n" +
        "rm -rf /var/log/sum4jta \n" +
        "exit 0 \n";

    final static String redHatUninstallScript =
        "#!/bin/sh \n" +
        "service  sum4jta stop\n" +
        "chkconfig --del sum4jta \n" +
        "#remove file /etc/init.d/sum4jta \n" +
        "rm -rf /etc/init.d/sum4jta \n" +
        "# remove log directory \n" +
        "rm -rf /var/log/sum4jta \n" +
        "exit 0 \n";

    /**
     * writeStopScript puts the PID between header and footer. For example, "1234" produces a
     * script whose second line is "kill 1234".
     */
    private static final String killScriptHeader =
        "#!/bin/sh \n" +
        "kill ";

    private final static String killScriptFooter =  " \n" +
    "exit \n";

    /**
     * Matches ps lines containing both sumap.jar and SUMDIR. The unquoted echo joins several
     * matches into one line, so awk's second field is the PID from the first match. When nothing
     * matches, it prints an empty line.
     */
    private final static String findPidScript =
       "#!/bin/sh \n"  +
       "VAR=`ps -ef | grep sumap.jar | grep SUMDIR` \n"  +
       "SUMAP_PID=\"\" \n" +
       "if [ -n \"$VAR\" ]; then \n"  +
       "   #  running  \n" +
       "   SUMAP_PID=`echo $VAR | awk '{print $2}'` \n"  +
       "fi \n"  +
       "echo $SUMAP_PID \n"  +
       "exit \n";

    /**
     * Every helper script is created in this directory and run with it as the working directory.
     */
    private static final String tempDir = System.getProperty("java.io.tmpdir");

    /**
     * Prints a one-line status and returns whether the uninstall script exited with status 0.
     */
    boolean uninstall() {
        boolean success = runUninstallScript();

        String message;
        if (success) {
            message = "Success uninstalling service";
        } else {
            message = "Failed to uninstall NodeManager service.";
        }
        System.out.println(message);
        return success;
    }


    private String writeUninstallScript() {
        String fileContent = "";

        // When init functions are present or the flavor is SUSE, the service/chkconfig script is
        // used. Otherwise the Debian script is used only if debianFlavor is set. With no flag set,
        // the content stays empty, so the file holds just a line break and bash exits with status
        // 0.
        if ( ( !Main.initFunctionsPresent) && ( ! Main.suseFlavor)) {
           if (Main.debianFlavor) {
              fileContent = debianUninstallScript;
           }
        } else {
           fileContent = redHatUninstallScript;
        }

        final File uninstallScriptFile = createScriptFile("unInstallSum4jtaNM");
        // The short-circuit skips writing when no file could be created. fileContent is then
        // reused to return the path, or null on any failure.
        boolean scriptCreated = (null != uninstallScriptFile) && writeFile(uninstallScriptFile, fileContent);
        if (scriptCreated) {
            fileContent = uninstallScriptFile.getPath();
        } else {
            fileContent = null;
        }

        return fileContent;
    }

    private String writeFindPidScript() {
        String scriptPath =  null;

        // Returns the script path, or null if the file could not be created or written.
        // setExecutable(true) affects only the owner, and the script is run through /bin/bash
        // anyway.
        final File findPidFile = createScriptFile("findSumapPid");
        boolean scriptCreated = (null != findPidFile) && writeFile(findPidFile, findPidScript);
        if (scriptCreated) {
            findPidFile.setExecutable(true);
            scriptPath = findPidFile.getPath();
        }
        return scriptPath;
    }


    private String writeStopScript(String pid) {
        String scriptPath = null;
        final File stopFile = createScriptFile("stopSumap");

        // pid reaches here only after it parsed as an int in stopSumapProcesses.
        String content = killScriptHeader + pid + killScriptFooter;
        boolean scriptCreated = (null != stopFile) && writeFile(stopFile, content);
        if (scriptCreated) {
            stopFile.setExecutable(true);
            scriptPath = stopFile.getPath();
        }
        return scriptPath;
    }

    private File createScriptFile(final String prefix) {
        try {
            // With a null suffix, Java appends ".tmp", and the generated name does not collide
            // with an existing file in tempDir.
            return File.createTempFile(prefix, null, new File(tempDir));
        } catch (final IOException ex) {
            System.err.println("NodeManagerServiceUninstaller: createScriptFile " + ex.toString());
            return null;
        }
    }

    /**
     * Same contract as in Main: true only once the content and a line separator were written, and
     * a failure in close is only logged.
     */
    private boolean writeFile(final File file, final String content) {
        boolean success = false;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
            writer.newLine();
            success = true;
        } catch (final FileNotFoundException ex) {
            final String message = "NodeManagerServiceUninstaller: writeFile " + ex.toString();
            System.err.println(message);
        } catch (final IOException ex) {
            final String message = "NodeManagerServiceUninstaller: writeFile " + ex.toString();
            System.err.println(message);
        }
        finally {
           try {
               if (writer != null) {
                   writer.close();
               }
           } catch (final IOException ex) {
               final String message = "NodeManagerServiceUninstaller: writeFile " + ex.toString();
               System.err.println(message);
           }
        }
        return success;
    }


    private boolean runUninstallScript() {
        boolean success = false;
        File tempFile = null;
        InputStream inputStream = null;

        try {
            String scriptPath = writeUninstallScript();
            // A null path means no script exists, so false is returned before any process starts
            // or any file needs deleting.
            if (null == scriptPath) {
               return success;
            }
            tempFile = new File(scriptPath);

            final String[] command = new String[2];
            command[0] = "/bin/bash";
            command[1] = scriptPath;
            final ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(new File(tempDir));
            final Process process = processBuilder.start();
            inputStream = process.getInputStream();
            final InputStreamReader isReader = new InputStreamReader(inputStream);
            final BufferedReader br = new BufferedReader(isReader);
            String line = null;
            // Stdout is read to the end before waitFor, so a chatty child cannot stall on a full
            // pipe. Each line is echoed to stderr, and success requires exit status 0.
            while ((line = br.readLine()) != null) {
                System.err.println(line);
            }
            final int result = process.waitFor();
            success = (0 == result);
        } catch (Exception e) {
            System.out.println(e);
        }
        finally {
            if (null != inputStream) {
                try { inputStream.close(); } catch (final Exception e) { }
            }
            // The uninstall script is deleted whether or not it ran.
            if (null != tempFile) {
               tempFile.delete();
            }
        }
        return success;
    }

    /**
     * Runs the find script, keeps the last output line that parses as an int, and passes it to
     * killProcess. It returns false when the script cannot be written, when no numeric line
     * appears (such as the empty echo when no sumap process runs), or when killProcess fails. main
     * ignores the result.
     */
    protected final boolean stopSumapProcesses() {
        File tempFile = null;
        String scriptPath = writeFindPidScript();
        if (null == scriptPath) {
            System.out.println("Script findSumapPid generation  has failed.");
            return false;
        }

        boolean success = false;
        InputStream inputStream = null;
        try {
            final String[] command = new String[2];
            command[0] = "/bin/bash";
            command[1] = scriptPath;
            tempFile = new File(scriptPath);
            final ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(new File(tempDir));
            final Process process = processBuilder.start();
            inputStream = process.getInputStream();
            final InputStreamReader isReader = new InputStreamReader(inputStream);
            final BufferedReader br = new BufferedReader(isReader);
            String pidStr = "";
            String pid = null;
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
                // The empty echo line is skipped without a parse attempt. Other lines are trimmed
                // and must parse as an int. For example, " 4321" becomes "4321", while non-numeric
                // text is logged and ignored.
                if ( line.isEmpty())
                    continue;
                try {
                    line = line.trim();
                    Integer.parseInt(line);
                    pidStr = line;
                } catch (final NumberFormatException ne) {
                    System.err.println(ne.toString());

                }
            }
            if ( !pidStr.isEmpty() ) {
                if (killProcess(pidStr)) {
                    success = true;
                } else {
                    System.out.println("failed to stop sumap process");
                }
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        finally {
            if (null != inputStream) {
                try { inputStream.close(); } catch (final Exception e) { }
            }
            // The find script is deleted even when starting it threw.
            if (null != tempFile) {
               tempFile.delete();
            }
        }
        return success;
    }


    /**
     * Writes a one-line kill script for the PID and runs it as sudo /bin/bash script, echoing its
     * output. It returns true once that output stream ends without an exception, and the exit
     * status is not read.
     */
    private boolean killProcess(final String pid) {
        final String scriptPath = writeStopScript(pid);
        if (null == scriptPath) {
            System.out.println("Script stopSumap generation has failed.");
            return false;
        }
        File tempFile = null;
        boolean success = false;
        InputStream inputStream = null;
        try {
            final String[] command = new String[3];
            command[0] = "sudo";
            command[1] = "/bin/bash";
            command[2] = scriptPath;
            tempFile = new File(scriptPath);
            final ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(new File(tempDir));
            final Process process = processBuilder.start();
            inputStream = process.getInputStream();
            final InputStreamReader isReader = new InputStreamReader(inputStream);
            final BufferedReader br = new BufferedReader(isReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            success = true;
        } catch (final Exception e) {
            System.err.println(e.toString());
        }
        finally {
            if (null != inputStream) {
                try { inputStream.close(); } catch(Exception e) {}
            }
            // The kill script is deleted whether or not the process could be started.
            if (null != tempFile) {
               tempFile.delete();
            }
        }
        return success;
    }
}
