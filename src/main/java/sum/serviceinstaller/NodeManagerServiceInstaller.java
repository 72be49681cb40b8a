/*
 * Installs a service named sum4jta on Linux by writing two shell scripts to the JVM temp directory
 * and running each with /bin/bash. An uninstall script removes any prior registration first; an
 * install script then copies the init script, creates log folders, registers and starts the
 * service, and checks for a running NodeManager process. install() drives runInstallScripts(),
 * which checks the installation folders under the user's home, asks createInstallScript() and
 * createUninstallScript() for script paths, and runs them in that order. Both script builders rely
 * on createScriptFile() and writeFile(), and the flags read from Main choose which script variant
 * is written. The user name lives in a static field, so each new instance replaces it for all
 * instances.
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
import java.nio.file.Files;
import java.nio.file.Paths;

public class NodeManagerServiceInstaller {
    protected static boolean installed = false;
    /**
     * Read once when the class loads. Both generated scripts are created in this folder, and both
     * bash processes use it as their working directory.
     */
    private static final String tempDir = System.getProperty("java.io.tmpdir");
    /**
     * Set only by the constructor. If no instance has been built yet, string concatenation turns
     * the home path into /home/null, which the folder checks then reject unless such a folder
     * exists.
     */
    private static String userName = null;

    NodeManagerServiceInstaller(String inUserName){
        userName = inUserName;
    }

    /**
     * Returns the result of runInstallScripts() unchanged. The summary message goes to standard
     * output, while the individual steps are appended to the install log file.
     */
    boolean install() {
        boolean installSucceeded = runInstallScripts();
        String message = installSucceeded ? "Success installing service" :
                    "Failed to install NodeManager as a Service.";
        System.out.println(message);
        return installSucceeded;
    }

    /**
     * Splices installDir and logFile directly into the shell text, writes the chosen variant to a
     * new temp file, and returns that file's path. Returns null when the temp file can't be
     * created or written.
     */
    private String createInstallScript(String installDir, String logFile) {
        // Each variant acts only when USER is root, and the child process inherits that variable
        // from the JVM's environment. Exit code 0 means the NodeManager process was found 3
        // seconds after start; 5 marks a failed copy, a missing process or a non-root user. A
        // failed start exits with the start command's own code. This variant registers the script
        // with update-rc.d at priority 99 for runlevels 2 to 5 and starts it by calling
        // /etc/init.d/sum4jta directly.
        String updateRcScript = "#!/bin/sh \n\n" +
                " timestamp() {\n" +
                "   TIMESTAMP=`date +\"%Y-%m-%d %H:%M:%S\"` \n" +
                " }\n\n" +
                "if [ \"$USER\" = \"root\" ]; then \n" +
                "   cp " + installDir + "/bin" + "/sum4jta   /etc/init.d \n" +
                "   # copy could fail if prior scripts have errors \n" +
                "   RC=$? \n"  +
                "   if [ $RC -eq 0 ]; then  \n" +
                "      timestamp; echo \"$TIMESTAMP Copy of sum4jta script is Success\" >> " + logFile + "\n" +
                "      # create the log folder for application started by service \n"  +
                "      mkdir /var/log/sum4jta\n" +
                "      chmod 755  /var/log/sum4jta\n"  +
                "      timestamp; echo \"$TIMESTAMP created /var/log/sum4jta folder\"  >> " + logFile + "\n"  +
                "      mkdir /var/log/sum4jta/log\n" +
                "      chmod 755  /var/log/sum4jta/log\n"  +
                "      timestamp; echo \"$TIMESTAMP created /var/log/sum4jta/log folder\"  >> " + logFile + "\n"  +
                "      chmod +x /etc/init.d/sum4jta\n" +
                "      /usr/sbin/update-rc.d sum4jta start   99  2  3  4  5  .\n"  +
                "      # start server \n" +
                "      sudo /etc/init.d/sum4jta start\n"+
                "      RC=$?\n" +
                "      if [ $RC -eq 0 ]; then\n" +
                "         timestamp; echo \"$TIMESTAMP Success starting sum4jta service\"  >> " + logFile + "\n"  +
                "         sleep 3 \n"+
                "         NM=`ps -ef  | grep NodeManager | grep RaceCatcher` \n"+
                "         if [ -n \"$NM\" ]; then \n"+
                "            timestamp; echo \"$TIMESTAMP NodeManager is running\"   >> " + logFile + "\n"  +
                "            RC=0 \n" +
                "         else \n" +
                "            RC=5\n" +
                "            timestamp; echo \"$TIMESTAMP Error: NodeManager failed to start!\"  >> " + logFile + "\n"  +
                "         fi \n" +
                "      else \n" +
                "         timestamp; echo \"$TIMESTAMP Failed to start sum4jta service\" >> " + logFile + "\n"  +
                "      fi \n" +
                "   else \n" +
                "      timestamp; echo \"$TIMESTAMP Failed to copy sum4jta script\"     >> " + logFile + "\n"  +
                "      timestamp; echo \"$TIMESTAMP sum4jta service is not started\"    >> " + logFile + "\n"  +
                "      RC=5 \n" +
                "   fi \n" +
                "else \n" +
                "   timestamp; echo \"$TIMESTAMP Install of NodeManager as a service was skipped: " +
                "installer started without sudo (user was not a root)\" >>  " + logFile + "\n"  +
                "   RC=5 \n" +
                "fi \n" +
                "exit $RC \n";

        // Same steps and exit codes as the update-rc.d variant, but it registers the script with
        // chkconfig --add and starts it through the service command.
        String chkconfigScript = "#!/bin/sh \n\n" +
                "     timestamp() {\n" +
                "        TIMESTAMP=`date +\"%Y-%m-%d %H:%M:%S\"` \n" +
                "     }\n\n" +
                "if [ \"$USER\" = \"root\" ]; then \n" +
                "    cp " + installDir + "/bin" + "/sum4jta   /etc/init.d \n" +
                "    # copy could fail if prior scripts have errors \n" +
                "    RC=$? \n"  +
                "    if [ $RC -eq 0 ]; then  \n" +
                "        timestamp; echo \"$TIMESTAMP Copy of sum4jta script is Success\" >> " + logFile + "\n" +
                "        # create the log folder for application started by service \n"  +
                "        mkdir /var/log/sum4jta\n" +
                "        chmod 755  /var/log/sum4jta\n"  +
                "        timestamp; echo \"$TIMESTAMP created /var/log/sum4jta folder\"  >> " + logFile + "\n"  +
                "        mkdir /var/log/sum4jta/log\n" +
                "        chmod 755  /var/log/sum4jta/log\n"  +
                "        timestamp; echo \"$TIMESTAMP created /var/log/sum4jta/log folder\"  >> " + logFile + "\n"  +
                "        chmod +x /etc/init.d/sum4jta\n" +
                "        sudo chkconfig  --add  /etc/init.d/sum4jta\n"  +
                "        # start server \n" +
                "        sudo service sum4jta start\n"+
                "        RC=$?\n" +
                "        if [ $RC -eq 0 ]; then\n" +
                "            timestamp; echo \"$TIMESTAMP Success starting sum4jta service\"  >> " + logFile + "\n"  +
                "            sleep 3 \n"+
                "            NM=`ps -ef  | grep NodeManager | grep RaceCatcher` \n"+
                "            if [ -n \"$NM\" ]; then \n"+
                "                timestamp; echo \"$TIMESTAMP NodeManager is running\"   >> " + logFile + "\n" +
                "                RC=0 \n" +
                "            else \n" +
                "                RC=5\n" +
                "                timestamp; echo \"$TIMESTAMP Error: NodeManager failed to start!\"  >> " + logFile + "\n"  +
                "            fi \n" +
                "        else \n" +
                "            timestamp; echo \"$TIMESTAMP Failed to start sum4jta service\" >> " + logFile + "\n"  +
                "        fi \n" +
                "    else \n" +
                "        timestamp; echo \"$TIMESTAMP Failed to copy sum4jta script\"     >> " + logFile + "\n"  +
                "        timestamp; echo \"$TIMESTAMP sum4jta service is not started\"    >> " + logFile + "\n"  +
                "        RC=5 \n" +
                "    fi \n" +
                "else \n" +
                "    timestamp; echo \"$TIMESTAMP Install of NodeManager as a service was skipped: " +
                "installer started without sudo (user was not a root)\" >>  " + logFile + "\n"  +
                "    RC=5 \n" +
                "fi \n" +
                "exit $RC \n";

        String content = "";
        // The chkconfig variant is used when init functions are present or the system is SUSE, and
        // update-rc.d only on Debian. If none of these flags is set, content stays empty, but the
        // file is still written and its path returned.
        if (Main.initFunctionsPresent || Main.suseFlavor) {
            content = chkconfigScript;
        } else if (Main.debianFlavor) {
            content =  updateRcScript;
        }
        File installFile;
        try {
            installFile = createScriptFile("installSum4jtaNM");
        } catch (IOException ioe) {
            String message = "NodeManagerServiceInstaller: IO exception in createInstallScript " + ioe.toString();
            System.err.println(message);
            return null;
        }
        // Passing false truncates the new file, and writeFile adds a line separator after the
        // script text.
        if (writeFile(installFile, content, false)) {
            return installFile.getPath();
        }
        return null;
    }

    private static File createScriptFile(String prefix) throws IOException {
        // Creates a new, uniquely named file on each call; because the suffix is null, the name
        // gets the default .tmp suffix.
        return Files.createTempFile(Paths.get(tempDir), prefix, null).toFile();
    }

    /**
     * Writes the content followed by a line separator, either appending or overwriting. Returns
     * true only if both writes finish without an IOException, and always tries to close the
     * writer. A failure on close is printed but leaves the result as the writes set it.
     */
    private static boolean writeFile(File file, String content, boolean append) {
        boolean success = false;
        BufferedWriter bufferedWriter = null;
        try {
            FileWriter fileWriter = new FileWriter(file, append);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            bufferedWriter.newLine();
            success = true;
        } catch (FileNotFoundException fnfe) {
            String message = "NodeManagerServiceInstaller exception in writeFile " + fnfe.toString();
            System.err.println(message);
        } catch (IOException ioe) {
            String message = "NodeManagerServiceInstaller: IO exception in writeFile " + ioe.toString();
            System.err.println(message);
        } finally {
            try {
                // The writer is null when the FileWriter constructor threw, because it is assigned
                // only after that constructor succeeds.
                if (null!=bufferedWriter) {
                    bufferedWriter.close();
                }
            } catch (IOException ioe) {
                String message = "NodeManagerServiceInstaller: exception in writeFile " + ioe.toString();
                System.err.println(message);
            }
        }
        return success;
    }

    /**
     * Returns true only when the install script exits with 0; every other path, including caught
     * exceptions, returns false. The uninstall script's exit code is only logged and never
     * prevents the install script from running.
     */
    private boolean runInstallScripts() {
        String productVendor = "ThinkingSoftware",
                productName  = "RaceCatcher";
        File logFile = null;
        boolean installSucceeded = false;
        try {
            // For a user name u, this yields /home/u/<vendor>/<product>, with log folder
            // /home/u/<vendor>/<product>/sum4jta/log and bin folder
            // /home/u/<vendor>/<product>/bin. Both folders must already exist.
            String startDir = "/home"+ File.separator + userName;
            String installationDir = startDir + File.separator + productVendor + File.separator + productName;
            String logDirPath =  installationDir + File.separator + "sum4jta" + File.separator+"log";
            File logDir = new File(logDirPath);
            // Throwing here jumps to the outer catch. That catch writes nothing, because logFile
            // is still null, so standard error is the only record of the abort.
            if (!logDir.exists() || !logDir.isDirectory()) {
                String message = "There is no folder " + logDirPath + ". Aborting installation";
                System.err.println(message);
                throw new Exception(message);
            }
            String binDir = installationDir + File.separator + "bin";
            File bin = new File(binDir);
            if (!bin.exists() || !bin.isDirectory()) {
                String message = "There is no folder " + binDir  + ". Aborting installation" ;
                System.err.println(message);
                throw new Exception(message);
            }
            // Java-side messages and both scripts' captured output go to this single file, and the
            // install script itself also appends its timestamped lines to it with >>.
            String logFilePath = logDirPath + File.separator + "install_nm_service";
            // Runs before logFile is assigned. A generation failure is still logged because the
            // next line sets logFile before the null check.
            String installFileName =  createInstallScript(installationDir, logFilePath);
            logFile = new File(logFilePath);
            if (installFileName == null) {
                String message = "Script generation has failed.";
                System.err.println(message);
                writeFile(logFile, message, true);
                return installSucceeded;
            } else {
                // The uninstall script is generated only after the install script was written, but
                // it is run first.
                String uninstallFileName = createUninstallScript();
                if (uninstallFileName == null) {
                    writeFile(logFile, "uninstall script generation has failed.", true);
                    return installSucceeded;
                } else {
                    // remove a previously installed service before installing the new one
                    String[] operation = {"/bin/bash", uninstallFileName};
                    ProcessBuilder processBuilder = new ProcessBuilder(operation);
                    // Both processes run from the temp directory; every path inside the scripts is
                    // absolute, so the working directory does not affect them.
                    processBuilder.directory(new File(tempDir));
                    Process process = processBuilder.start();
                    InputStream inputStream = process.getInputStream();
                    InputStreamReader isRead = new InputStreamReader(inputStream);
                    BufferedReader bufRead = new BufferedReader(isRead);
                    String line;
                    StringBuilder logInfo = new StringBuilder();
                    // Reads the script's standard output to end of stream, echoing each line to
                    // standard error and collecting it for the log. The child's standard error
                    // stream is not read here.
                    while ((line = bufRead.readLine()) != null) {
                        System.err.println(line);
                        logInfo.append(line).append("\n");
                    }
                    writeFile(logFile, logInfo.toString(), true);
                    // Called after the output reaches end of stream, so the exit code is taken
                    // once the script has closed its output.
                    int lastResult = process.waitFor();
                    if (lastResult == 0) {
                        writeFile(logFile, "Prior version of sum4jta service is uninstalled", true);
                        try {
                            // Pauses 5 seconds after a successful uninstall before the install
                            // script runs. An interrupt is swallowed and the install goes ahead.
                            Thread.sleep(5000);
                        }catch(Exception ex){}
                    } else {
                        writeFile(logFile, "Could not uninstall prior version of sum4jta service", true);
                    }
                    // Runs whatever the uninstall result was. An exit code of 0 needs root, a
                    // successful copy and start, and a NodeManager process found by the check.
                    operation = new String[]{"/bin/bash", installFileName};
                    processBuilder = new ProcessBuilder(operation);
                    processBuilder.directory(new File(tempDir));
                    process = processBuilder.start();
                    inputStream = process.getInputStream();
                    isRead = new InputStreamReader(inputStream);
                    bufRead = new BufferedReader(isRead);
                    logInfo = new StringBuilder();
                    while ((line = bufRead.readLine()) != null) {
                        System.err.println(line);
                        logInfo.append(line).append("\n");
                    }
                    writeFile(logFile, logInfo.toString(), true);
                    lastResult = process.waitFor();
                    if (lastResult == 0) {
                        installSucceeded = true;
                    }
                }
            }
        } catch (Exception ex) {
            String message = "generateAndRunScript exception " + ex.toString();
            if (logFile != null) {
                writeFile(logFile, message, true);
            }
        }
        return installSucceeded;
    }

    /**
     * Picks the variant with the same Main flags in the same order as createInstallScript. Each
     * variant stops the service, deregisters it, and deletes /etc/init.d/sum4jta and
     * /var/log/sum4jta, which the install script then recreates. Each variant ends with exit 0, so
     * runInstallScripts() logs the prior version as uninstalled even when stop or deregistration
     * failed.
     */
    protected static String createUninstallScript() {
        String content = "";
        if (Main.initFunctionsPresent || Main.suseFlavor) {
            content = "#!/bin/sh \n" +
                    "service  sum4jta stop\n"+
                    "chkconfig --del sum4jta \n"+
                    "#remove file /etc/init.d/sum4jta \n" +
                    "rm -rf /etc/init.d/sum4jta \n" +
                    "# remove log directory \n" +
                    "rm -rf /var/log/sum4jta \n" +
                    "exit 0 \n";
        } else if (Main.debianFlavor) {
            content = "#!/bin/sh \n" +
                    "/etc/init.d/sum4jta  stop \n" +
                    "/usr/sbin/update-rc.d  -f  sum4jta  remove \n" +
                    "#remove file /etc/init.d/sum4jta \n" +
                    "rm -rf /etc/init.d/sum4jta \n"+
                    "# remove log directory \n" +
                    "rm -rf /var/log/sum4jta \n"+
                    "exit 0 \n";
        }
        File file;
        try {
            file = createScriptFile("unInstallSum4jtaNM");
        } catch (IOException ioe) {
            String message = "NodeManagerServiceInstaller: IO exception in createUninstallScript " + ioe.toString();
            System.err.println(message);
            return null;
        }
        // A null return here makes runInstallScripts() log the failure and return false without
        // running either script.
        if (writeFile(file, content, false)) {
            return file.getPath();
        }
        return null;
    }
}
