package com.talveto.hostid;

import com.talveto.webserver.entity.ApplicationContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.logging.Logger;

public class HostSerialV2 {

    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * Returns null on unsupported platforms or when every command fails.
     */
    public static String getHostSerialV2() {

        String diskSerial = null;

        switch (Platform.getOSType()) {
            case Platform.MAC:
                logger.info("Running on Mac");
                // executeCommand runs this through /bin/sh on macOS, so system_profiler's output is
                // piped to awk, which prints the Hardware UUID.
                diskSerial = executeCommand("system_profiler SPHardwareDataType | awk '/Hardware UUID/ {print $3}'");
                break;
            case Platform.WINDOWS:
                logger.info("Running on Windows");
                // Only the first output line is used, so on a multi-disk machine this is the first
                // disk reported. The registry MachineGuid is the fallback when no line is printed.
                diskSerial = executeCommand("powershell.exe Get-PhysicalDisk | Select-Object -ExpandProperty SerialNumber");
                if (diskSerial == null) {
                    diskSerial = executeCommand("powershell.exe (Get-ItemProperty -Path \"HKLM:\\SOFTWARE\\Microsoft\\Cryptography\").MachineGuid");
                }
                break;
            default:
                logger.info("Unknown system can not determine host serial number");
        }

        return swapLetterPairs(diskSerial);
    }


    /**
     * Swaps adjacent characters, so "ABCDE" becomes "BADCE"; an odd last character stays in place.
     */
    private static String swapLetterPairs(String input) {

        if (Objects.isNull(input)) {
            return null;
        }

        // Convert the input string to a character array
        char[] chars = input.toCharArray();

        // Perform the swapping of letter pairs
        for (int i = 0; i < chars.length - 1; i += 2) {
            char temp = chars[i];
            chars[i] = chars[i + 1];
            chars[i + 1] = temp;
        }

        // Convert the modified character array back to a string
        return new String(chars);
    }


    private static String executeCommand(String command) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        try {
            logger.info("Executing command: " + command + " - " + df.format(System.currentTimeMillis()));
            // Runtime.exec(String) uses no shell, so the macOS pipe needs /bin/sh; on Windows the
            // command is split on whitespace.
            Process process = Platform.isMac()
                    ? Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command})
                    : Runtime.getRuntime().exec(command);
            // Closing stdin keeps PowerShell from waiting for input.
            process.getOutputStream().close();
            String line;
            logger.fine("Standard Output:");
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The first output line ends the call; stdout is closed and the process destroyed.
            if ((line = stdout.readLine()) != null) {
                logger.fine(line);
                logger.fine("Return from process: " + line.trim());
                logger.info("Done executing command: " + command + " - " + df.format(System.currentTimeMillis()));
                stdout.close();
                process.destroy();
                return line.trim();
            }
            stdout.close();
            logger.fine("Standard Error:");
            // Reached only when there is no stdout output; stderr is only logged and the method
            // returns null.
            BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = stderr.readLine()) != null) {
                logger.fine(line);
            }
            stderr.close();
            logger.severe("Done executing command with error: " + command + " - " + df.format(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.severe("Error executing command: " + e.getMessage());
        }

        // the command failed or produced no output
        return null;
    }
}
