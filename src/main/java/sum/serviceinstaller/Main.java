/*
 * Detects the Linux distribution, then installs or uninstalls the sum4jta service depending on the
 * first argument. If the Red Hat init functions file exists, that alone settles it. Otherwise a
 * temporary bash script prints /proc/version, and its first line is matched against known
 * distribution names. The result is stored in static flags that ServiceUninstaller reads when it
 * picks its uninstall script. main must set these flags before the uninstaller runs.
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

public class Main {
    /**
     * Set only by main, before any install or uninstall work. At most one of the three becomes
     * true, and all stay false for an unrecognised distribution.
     */
    static boolean initFunctionsPresent = false;
    static boolean suseFlavor = false;
    static boolean debianFlavor = false;

    /**
     * Substrings searched for in /proc/version. runFlavorScript returns one of these constants
     * itself, so main can compare its result with equals.
     */
    final static String ubuntuName = "Ubuntu";
    final static String suseName = "SUSE";
    final static String redHatName = "Red Hat";
    final static String debianName = "Debian";


    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("First required argument: - 'install' or 'uninstall");
            return;
        }
        // Only install needs the user name. Uninstall runs with one argument, and any other first
        // argument passes these checks but triggers neither action.
        if (args.length < 2 && args[0].equals("install")) {
            System.out.println("Second arg required: name of the user where the installation has been configured");
            return;
        }

        // Determine the linux flavor
        File initd =  new File("/etc/rc.d/init.d/functions");
        // Finding this file sets initFunctionsPresent and skips script-based detection entirely.
        if (initd.exists()) {
            initFunctionsPresent = true;
        } else {
            String linuxFlavor = detectFlavor();
            if (null == linuxFlavor) {
                System.out.println("Error. Could not get linux flavor");
                return;
            }
            // Ubuntu and Debian both set debianFlavor. A result of "Red Hat" reaches the last
            // branch, so it leaves every flag false and execution continues.
            if (  linuxFlavor.equals(ubuntuName)  ||  linuxFlavor.equals(debianName) ) {
                debianFlavor = true;
            } else if ( linuxFlavor.contains(suseName) ) {
                 suseFlavor = true;
            } else {
                System.out.println("Not supported linux flavor, see version string:\n" + linuxFlavor );
            }
          }

        if (args[0].equals("install")) {
            new NodeManagerServiceInstaller(args[1]).install();
        } else if (args[0].equals("uninstall")) {
            ServiceUninstaller serviceUninstaller = new ServiceUninstaller();

            serviceUninstaller.uninstall();
            serviceUninstaller.stopSumapProcesses();
        }
    }

    /**
     * Returns null if the script could not be created or written, or if its output matched none of
     * the known names.
     */
    private static String detectFlavor() {
        String flavor = null;
         String scriptPath = writeFlavorScript();
         if (null != scriptPath) {
            flavor = runFlavorScript(scriptPath);
         }
        return flavor;
    }

    // This script prints out contents of the /proc/version to stdout
    private static String writeFlavorScript() {
        String scriptPath = null;
        String flavorScript =
            "#!/bin/bash\n\n" +
            "cat  /proc/version \n";



        File scriptFile;
        try {
            // The temp file gets a generated name with a .bash suffix in the default temp
            // directory. If creation fails, null is returned and main reports that detection
            // failed.
            scriptFile = File.createTempFile("get_linux_flavor", ".bash");
        } catch (final IOException ex) {
            System.err.println(ex.toString());
            return scriptPath;
        }
        boolean scriptCreated = writeFile(scriptFile, flavorScript);
        if (scriptCreated) {
            // Grants execute permission to all users. The path is still passed to /bin/bash, so
            // the script does not rely on this bit.
            scriptFile.setExecutable(true, false);
            scriptPath = scriptFile.getPath();
        }
        return scriptPath;
    }

    /**
     * Overwrites the file with the content plus a line separator. It returns true once the write
     * succeeds, and a later failure in close is only logged and does not change the result.
     */
    private static boolean writeFile(final File file, final String content) {
        boolean success = false;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
            writer.newLine();
            success = true;
        } catch (final FileNotFoundException ex) {
            final String message = ex.toString();
            System.err.println(message);
        } catch (final IOException ex) {
            final String message = ex.toString();
            System.err.println(message);
        }
        finally {
           try {
               if (writer != null) {
                   writer.close();
               }
           } catch (final IOException ex) {
               final String message = ex.toString();
               System.err.println(message);
           }
        }
        return success;
    }

    // Run writen script and capture output
    private static String runFlavorScript(String scriptPath) {
        String flavor = null;

        final String[] command = new String[2];
        command[0] = "/bin/bash";
        command[1] = scriptPath;
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        InputStream inputStream = null;
        try {
            // The script reads /proc/version by absolute path, so this working directory does not
            // affect its output.
            processBuilder.directory((new File(System.getProperty("java.io.tmpdir"))));
            final Process process = processBuilder.start();
            if(process != null) {
                inputStream = process.getInputStream();
                final InputStreamReader isReader = new InputStreamReader(inputStream);
                final BufferedReader br = new BufferedReader(isReader);
                String line = null;
                // Ubuntu is tested before SUSE, so a line naming both yields "Ubuntu". A SUSE
                // match keeps reading. A following line naming nothing known then stops the loop
                // with "SUSE" kept, because that branch breaks without resetting flavor. A first
                // line containing only "Red Hat" returns "Red Hat".
                while ((line = br.readLine()) != null) {
                    if( line.contains(ubuntuName)) {
                        flavor = ubuntuName;
                        break;
                    } else if( line.contains(suseName)){
                        flavor = suseName;
                    } else if( line.contains(debianName)) {
                        flavor = debianName;
                        break;
                    } else if (line.contains(redHatName)) {
                        flavor = redHatName;
                        break;
                    } else {
                        System.err.println("Not supported linux version. " + line );
                        break;
                    }

                }

            } else {
                System.err.println("failed to start helper child process");
            }
        } catch (IOException ioe) {
            System.err.println(ioe.toString());
        }
        finally {
            if (null != inputStream) {
                try { inputStream.close(); } catch(Exception e) {}
            }
            // The script is removed after success or failure alike. If it cannot be deleted now,
            // deletion is deferred until the JVM exits.
            if (null != scriptPath) {
               final File scriptFile = new File(scriptPath);
               if (!scriptFile.delete())
                 scriptFile.deleteOnExit();
            }
        }
        return flavor;
    }
}
