import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this copies the classes of each
 * AAR's classes.jar (and libs/*.jar) into a class folder.
 * Arguments: pairs of (folder of .aar files, class output folder).
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        // A trailing argument without a partner is ignored, and a folder that does not exist is
        // skipped instead of failing the build.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aars = Paths.get(args[i]);
            Path out = Paths.get(args[i + 1]);
            if (!Files.isDirectory(aars)) {
                continue;
            }
            Files.createDirectories(out);
            // Files.list keeps the directory open until the stream is closed, hence the
            // try-with-resources.
            try (var files = Files.list(aars)) {
                for (Path aar : (Iterable<Path>) files::iterator) {
                    if (aar.toString().endsWith(".aar")) {
                        copyAar(aar, out);
                    }
                }
            }
        }
    }

    private static void copyAar(Path aar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    copyJar(zip, out);
                }
            }
        }
    }

    private static void copyJar(InputStream in, Path out) throws IOException {
        // The nested stream is not closed: closing a ZipInputStream closes the stream under it,
        // which would end the walk over the rest of the AAR.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.startsWith("META-INF")) {
                continue;
            }
            Path target = out.resolve(name);
            Files.createDirectories(target.getParent());
            // An entry with the same name from a later jar replaces the earlier file, while
            // META-INF entries are left out above.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
