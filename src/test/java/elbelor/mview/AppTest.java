package elbelor.mview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher as its users do, in its own JVM, its working folder a copy of stubs/ (mView's install folder).
 */
class AppTest {
    static final String CP = System.getProperty("java.class.path");
    static final String FX = Arrays.stream(CP.split(File.pathSeparator)).filter(p -> p.contains("javafx-"))
            .collect(Collectors.joining(File.pathSeparator));
    static final List<String> FILES = List.of("mview.exe", "mview_modernizer.exe", "lib/mdcpk_extcmd-0.0.0.1.jar",
            "plugin/BreastUS/mvwbus.exe", "plugin/BreastUsSave/mvwsave.exe");

    @TempDir
    Path tmp;
    final List<Path> installs = new ArrayList<>();

    @Test
    void startWritesChecksumsAndLaunchesMview() throws Exception {
        Path dir = install("fresh");
        String out = output(start(dir));
        assertTrue(out.contains("login dialog show"), out);
        assertTrue(out.endsWith("exit 0"), out);
        List<String> hcs = Files.readAllLines(dir.resolve("mview.hcs"));
        List<String> expected = new ArrayList<>();
        for (String f : FILES)
            expected.add("./" + f + "," + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve(f)))));
        assertEquals(expected, hcs.subList(0, 5));
        assertTrue(hcs.get(5).startsWith("Installation Date and Time="), hcs.get(5));

        out = output(start(dir));
        assertTrue(out.contains("mView is alread running"), out);
        assertTrue(out.endsWith("exit 0"), out);
    }

    @Test
    void alteredOrAddedFileIsRefused() throws Exception {
        Path altered = install("altered");
        assertTrue(output(start(altered)).contains("login dialog show"));
        Files.writeString(altered.resolve("mview_modernizer.exe"), "forged");

        Path added = install("added");
        Path plugin = added.resolve("plugin/BreastUsSave/mvwsave.exe"), away = added.resolve("mvwsave.exe");
        Files.move(plugin, away);
        assertTrue(output(start(added)).contains("login dialog show"));
        Files.move(away, plugin);

        Process first = start(altered), second = start(added);
        for (String out : List.of(output(first), output(second))) {
            assertFalse(out.contains("launchMview -"), out);
            assertTrue(out.contains("It's been 30 seconds"), out);
        }
    }

    @Test
    void mviewThatGivesNoSignIsReported() throws Exception {
        Path dir = install("silent");
        Files.writeString(dir.resolve("mview.exe"), "#!/bin/sh\nexit 0\n");
        assertTrue(output(start(dir)).contains("Failed to run mView."));
    }

    @AfterEach
    void stopStandIns() throws IOException {
        for (Path dir : installs) {
            Path pid = dir.resolve("mview.pid");
            if (Files.exists(pid))
                ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroy);
        }
    }

    /** A copy of stubs/ with the project's log config, as mView's install folder. */
    private Path install(String name) throws IOException {
        Path stubs = Path.of("stubs"), dir = tmp.resolve(name);
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!Files.isSymbolicLink(f) && !f.toString().matches(".*mview\\.(hcs|pid)"))
                    Files.copy(f, dir.resolve(stubs.relativize(f).toString()));
        }
        Files.copy(Path.of("mview_splash_log_config.xml"), dir.resolve("mview_splash_log_config.xml"));
        installs.add(dir);
        return dir;
    }

    private static Process start(Path dir) throws IOException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", FX, "--add-modules", "javafx.controls", "-cp", CP, "elbelor.mview.App")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        CompletableFuture.delayedExecutor(45, TimeUnit.SECONDS).execute(p::destroyForcibly);
        return p;
    }

    /** What the program printed, then its exit code. */
    private static String output(Process p) throws Exception {
        return new String(p.getInputStream().readAllBytes()) + "exit " + p.waitFor();
    }
}
