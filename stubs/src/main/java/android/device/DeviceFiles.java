package android.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper shared by the terminal's device stand-ins (not firmware): what a real terminal
 * would sense is read from a plain file in the folder named by the system property "device.dir",
 * and what it would put out is appended to a file there.
 */
public class DeviceFiles {

    public static File file(String name) {
        File dir = new File(System.getProperty("device.dir", System.getProperty("java.io.tmpdir") + "/device"));
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Every line of the input file; empty when there is none. */
    public static synchronized List<String> lines(String name) {
        File f = file(name);
        try {
            return f.exists() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Removes and returns the first line of the input file, or null when it holds none. */
    public static synchronized String take(String name) {
        List<String> all = lines(name);
        if (all.isEmpty()) {
            return null;
        }
        String first = all.remove(0);
        try {
            Files.write(file(name).toPath(), all, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        return first;
    }

    public static synchronized void append(String name, String line) {
        try (FileWriter w = new FileWriter(file(name), true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
