/*
 * Installs the logcat STAND-IN (stubs/logcat) where LogcatReader runs the device's logcat: the
 * first word of Strings.LOGCAT_CMDLINE, read from the constant at run time.
 */
package com.lanviza.stubs;

import com.lanviza.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class LogcatStandIn {

    public static void install() throws IOException {
        Path target = Paths.get(Strings.LOGCAT_CMDLINE.split(" ")[0]);
        Files.createDirectories(target.getParent());
        Files.copy(Paths.get("stubs", "logcat"), target, StandardCopyOption.REPLACE_EXISTING);
        target.toFile().setExecutable(true);
    }
}
