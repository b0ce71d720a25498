/*
 * Launches the processes the tests talk to. socat makes a linked pty pair, and the pinpad program
 * runs on one end of it. Any main class runs in a fresh JVM that reuses this JVM's java binary and
 * classpath. Pinpad returns only after both pty links exist and the pinpad has printed a ready
 * line, and it then drains the pinpad's output in the background. Properties become -D options
 * placed before the main class.
 */
package cl.rallavio.poslib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the stand-ins of stubs/ and the project's programs as separate processes, as the README does. */
public final class StandIns {

    /**
     * Uses the same java binary as the running tests, so children run on the same runtime.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    private StandIns() {
    }

    /** A socat pty pair with the stand-in pinpad on its far end; port is the end the host opens. */
    public static final class Pinpad implements AutoCloseable {
        public final String port;
        public final StringBuffer output = new StringBuffer();
        private final Process socat;
        private final Process pinpad;

        public Pinpad(Path dir, String name, String... props) throws Exception {
            Path a = dir.resolve(name + "A");
            Path b = dir.resolve(name + "B");
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
            // Polls up to 50 times at 100 ms, about five seconds, for socat to create both links.
            // The loop just ends, without failing, if they never appear.
            for (int i = 0; i < 50 && !(Files.exists(a) && Files.exists(b)); i++) {
                Thread.sleep(100);
            }
            pinpad = start("standin.StandInPinpad", props, b.toString());
            BufferedReader reader = new BufferedReader(new InputStreamReader(pinpad.getInputStream()));
            // The first line must contain ready, so the constructor returns only once the pinpad
            // has printed it. A null line means the pinpad exited first.
            String ready = reader.readLine();
            if (ready == null || !ready.contains("ready")) {
                throw new IOException("stand-in pinpad did not start: " + ready);
            }
            // Keeps reading after the ready line, so the pinpad never blocks on a full pipe. Lines
            // go into a StringBuffer, which is synchronized because the test thread reads it while
            // this thread appends.
            Thread drain = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null;) {
                        output.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the stand-in ended
                }
            });
            drain.setDaemon(true);
            drain.start();
            // The host opens the A link, while the pinpad was started on B.
            port = a.toString();
        }

        @Override
        public void close() throws InterruptedException {
            pinpad.destroy();
            socat.destroy();
            pinpad.waitFor(5, TimeUnit.SECONDS);
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /** Runs a program's main class in dir with the given -D properties, and returns what it printed. */
    public static String run(Path dir, String mainClass, String... props) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command(mainClass, props)).directory(dir.toFile());
        Process process = builder.redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that prints a lot cannot block on a full
        // pipe. The 60-second limit only applies once the child has closed its output.
        String output = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output;
    }

    public static Process start(String mainClass, String[] props, String... args) throws IOException {
        List<String> command = command(mainClass, props);
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * For example, command("X", "a=1") gives java -cp <classpath> -Da=1 X. start then appends its
     * args after the class name.
     */
    private static List<String> command(String mainClass, String... props) {
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path")));
        for (String prop : props) {
            command.add("-D" + prop);
        }
        command.add(mainClass);
        return command;
    }
}
