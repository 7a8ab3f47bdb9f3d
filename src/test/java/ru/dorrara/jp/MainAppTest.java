/*
 * Drives the window end to end on the JavaFX thread. Each test builds a module jar and a companion
 * JInvFore.jar with manifest class paths in a temporary directory, fills the jar and directory
 * fields, fires Start and reads the log. The tests then check the Maven project written out
 * (sources, resources and a rewritten pom in windows-1251), one log message for each faulty input,
 * the errors-only log mode, and that closing the window restores the fields on the next start.
 * Every UI step goes through fx, which queues work with Platform.runLater and waits for it, so the
 * platform must be started first.
 */
package ru.dorrara.jp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppTest {
    /**
     * The pom section that the generated project keeps and extends: the conversion test expects
     * its manifest entries to gain Codebase and Permissions. Removing this block from POM must
     * stop the run with the message about the missing maven-jar-plugin.
     */
    private static final String JAR_PLUGIN = "<plugin><artifactId>maven-jar-plugin</artifactId><configuration><archive>"
            + "<manifestEntries><Trusted-Library>true</Trusted-Library></manifestEntries></archive></configuration></plugin>";
    /**
     * A pom holding each kind of element the conversion must handle: a parent and a top-level
     * dependency that the test expects dropped, the maven-dependency-plugin that must go, and
     * another plugin whose own dependency must survive.
     */
    private static final String POM = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
            + "<parent><artifactId>old-parent</artifactId></parent>"
            + "<dependencies><dependency><artifactId>old-dep</artifactId></dependency></dependencies>"
            + "<build><plugins>" + JAR_PLUGIN
            + "<plugin><artifactId>maven-dependency-plugin</artifactId></plugin>"
            + "<plugin><artifactId>other-plugin</artifactId><dependencies><dependency><artifactId>plugin-dep</artifactId></dependency></dependencies></plugin>"
            + "</plugins></build></project>";
    /**
     * The place where the pom is looked for inside the module jar. Adding a second pom under a
     * sibling directory gives "To many - 2", and removing this one gives "No 'pom.xml' in jar.".
     */
    private static final String POM_ENTRY = "META-INF/maven/ru.dorrara/m/pom.xml";

    @TempDir
    Path tmp;

    @BeforeAll
    static void startFx() {
        // Platform.startup may be called only once per JVM, and later calls throw
        // IllegalStateException, so it runs in a static @BeforeAll. The runnable has nothing to do
        // because each test makes its own stage.
        Platform.startup(() -> {});
    }

    static <T> T fx(Callable<T> call) throws Exception {
        // Runs call on the JavaFX thread and blocks the test thread until it finishes. An
        // exception thrown inside call comes back from get wrapped in an ExecutionException, and a
        // step taking longer than 10 seconds fails with TimeoutException instead of hanging.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static Stage show() throws Exception {
        // Creating the stage and calling start must both happen on the JavaFX thread; a new
        // MainApp is made for each window because the platform is already running and launch is
        // not used.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new MainApp().start(s);
            return s;
        });
        fx(() -> null); // lets the controller's deferred title and close handler run
        return stage;
    }

    /**
     * Finds a control by its fx:id through a CSS id selector, or returns null if none has that id.
     * The unchecked cast lets callers choose the control type, and a wrong type fails with
     * ClassCastException at the caller's cast.
     */
    static <T> T node(Stage stage, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) stage.getScene().lookup("#" + id);
        return node;
    }

    /**
     * jar and dir go through String.valueOf, so a Path, a String, or an empty string standing for
     * an empty field all work. The fields are filled, Start is fired and the log is read inside
     * one FX task, so the log is read right after fire returns.
     */
    static String run(Stage stage, Object jar, Object dir, boolean errorsOnly) throws Exception {
        return fx(() -> {
            ((TextField) node(stage, "edJar")).setText(String.valueOf(jar));
            ((TextField) node(stage, "edDir")).setText(String.valueOf(dir));
            ((CheckBox) node(stage, "chLgs")).setSelected(errorsOnly);
            ((Button) node(stage, "btStart")).fire();
            return ((TextArea) node(stage, "edLog")).getText();
        });
    }

    /**
     * Writes a jar whose manifest carries the given space-separated Class-Path and one entry per
     * map item, in iteration order; a key ending in "/" becomes a directory entry, and an empty
     * value writes no bytes.
     */
    static Path jar(Path file, String classPath, Map<String, String> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue().getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** A module jar beside the companion jar and the lib/ jars that both manifests name. */
    Path moduleJar(Map<String, String> entries) throws IOException {
        // The lib jars are empty files. JInvFore.jar names a and b, while module.jar names a and
        // missing.jar; the tests expect a warning about missing.jar and system dependencies for
        // exactly lib/a.jar and lib/b.jar. Each call rewrites the same four paths, so the latest
        // call decides their content.
        Files.createDirectories(tmp.resolve("lib"));
        Files.write(tmp.resolve("lib/a.jar"), new byte[0]);
        Files.write(tmp.resolve("lib/b.jar"), new byte[0]);
        jar(tmp.resolve("JInvFore.jar"), "lib/a.jar lib/b.jar", Map.of());
        return jar(tmp.resolve("module.jar"), "lib/a.jar lib/missing.jar", entries);
    }

    Map<String, String> moduleEntries() {
        // A LinkedHashMap fixes the entry order and, unlike Map.of, lets tests remove or replace
        // entries. The entries cover a directory, a source under src/, a compiled class, a
        // resource, a META-INF file and the pom.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("ru/dorrara/m/", "");
        entries.put("src/ru/dorrara/m/A.java", "class A {}");
        entries.put("ru/dorrara/m/A.class", "");
        entries.put("img/icon.txt", "icon");
        entries.put("META-INF/other.txt", "");
        entries.put(POM_ENTRY, POM);
        return entries;
    }

    @Test
    void startConvertsTheModuleJarIntoAMavenProject() throws Exception {
        Path out = tmp.resolve("project");
        String log = run(show(), moduleJar(moduleEntries()), out, false);

        // The log is passed as the failure message of each assertion, so a failing run shows its
        // output. Sources lose the src/ prefix and land under src/main/java, plain files go to
        // src/main/resources, and class files and META-INF entries are not copied.
        assertEquals("class A {}", Files.readString(out.resolve("src/main/java/ru/dorrara/m/A.java")), log);
        assertTrue(Files.exists(out.resolve("src/main/resources/img/icon.txt")));
        assertFalse(Files.exists(out.resolve("src/main/resources/ru/dorrara/m/A.class")));
        assertFalse(Files.exists(out.resolve("src/main/resources/META-INF")));
        assertTrue(log.contains("warn:") && log.contains("missing.jar"), log);

        // The pom is read as windows-1251, the charset the test expects the conversion to write it
        // in.
        String pom = Files.readString(out.resolve("pom.xml"), java.nio.charset.Charset.forName("windows-1251"));
        assertTrue(pom.contains("xmlns=\"http://maven.apache.org/POM/4.0.0\""), pom);
        assertFalse(pom.contains("<parent>") || pom.contains("old-dep") || pom.contains("maven-dependency-plugin"), pom);
        assertTrue(pom.contains("<artifactId>plugin-dep</artifactId>"), pom);
        assertTrue(pom.contains("<Codebase>*</Codebase><Permissions>all-permissions</Permissions>"), pom);
        // Occurrences are counted as split parts minus one. The pom ends with its closing project
        // tag, not with the scope text, so split drops no trailing empty part, and two scopes give
        // three parts.
        assertEquals(2, pom.split("<scope>system</scope>").length - 1, pom);
        assertTrue(pom.contains("<artifactId>lib_a_jar</artifactId>") && pom.contains("<artifactId>lib_b_jar</artifactId>"), pom);
        // systemPath must be the absolute path of the jar next to the module, built from the same
        // temporary directory.
        assertTrue(pom.contains("<systemPath>" + tmp.resolve("lib/a.jar") + "</systemPath>"), pom);
    }

    @Test
    void eachFaultInTheInputStopsTheRunWithItsMessage() throws Exception {
        // One window serves every case below, and each run overwrites the fields.
        Stage stage = show();
        Path dir = tmp.resolve("out");
        Map<String, String> noPom = moduleEntries();
        noPom.remove(POM_ENTRY);
        Map<String, String> twoPoms = moduleEntries();
        twoPoms.put("META-INF/maven/ru.dorrara/n/pom.xml", POM);
        Map<String, String> noEntries = moduleEntries();
        noEntries.put(POM_ENTRY, POM.replace(JAR_PLUGIN, ""));
        Map<String, String> outside = moduleEntries();
        // An entry name that climbs out of the target: from out/src/main/resources, four levels up
        // is tmp, which is where the check after the run looks for it.
        outside.put("../../../../escape.txt", "");

        assertTrue(run(stage, "", dir, false).contains("JAR name is empty"));
        assertTrue(run(stage, moduleJar(moduleEntries()), "", false).contains("DIR project is empty"));
        assertTrue(run(stage, tmp.resolve("none.jar"), dir, false).contains("none.jar not exists."));
        // tmp itself is a directory, so it fails the file check.
        assertTrue(run(stage, tmp, dir, false).contains("not is file."));
        // The output directory points at an existing file, lib/a.jar.
        assertTrue(run(stage, moduleJar(moduleEntries()), tmp.resolve("lib/a.jar"), false).contains("is file name."));
        assertTrue(run(stage, moduleJar(noPom), dir, false).contains("No 'pom.xml' in jar."));
        assertTrue(run(stage, moduleJar(twoPoms), dir, false).contains("To many - 2"));
        assertTrue(run(stage, moduleJar(noEntries), dir, false).contains("No plugin 'maven-jar-plugin'"));
        assertTrue(run(stage, moduleJar(outside), dir, false).contains("is outside of the project dir"));
        assertFalse(Files.exists(tmp.resolve("escape.txt")));
        // A directory named pom.xml inside the target makes writing the pom fail, which gives the
        // file-write error message.
        Files.createDirectories(tmp.resolve("taken/pom.xml"));
        assertTrue(run(stage, moduleJar(moduleEntries()), tmp.resolve("taken"), false).contains("Ошибка записи в файл"));
        Path jar = moduleJar(moduleEntries());
        // The companion JInvFore.jar is deleted after the module jar is built, so its manifest
        // cannot be read; the log must name it, and no pom may appear in the fresh directory.
        Files.delete(tmp.resolve("JInvFore.jar"));
        assertTrue(run(stage, jar, tmp.resolve("fresh"), false).contains("JInvFore.jar"));
        assertFalse(Files.exists(tmp.resolve("fresh/pom.xml")));
    }

    @Test
    void errorsOnlyLeavesOutThePerFileLines() throws Exception {
        // With errors only set, the start line and warnings still appear, but per-file lines such
        // as "A.java ... ok" and resource names do not, and input errors are still reported.
        String log = run(show(), moduleJar(moduleEntries()), tmp.resolve("project"), true);

        assertTrue(log.contains("Start process ...") && log.contains("warn:"), log);
        assertFalse(log.contains("A.java ... ok") || log.contains("icon.txt"), log);
        assertTrue(run(show(), "", "", true).contains("JAR name is empty"));
    }

    @Test
    void closingTheWindowStoresTheFieldsForTheNextStart() throws Exception {
        Stage first = show();
        run(first, "/some/module.jar", "/some/dir", true);
        // The close goes through a WINDOW_CLOSE_REQUEST event because Stage.close() alone does not
        // fire that event, and the test expects the fields to be stored at that point.
        fx(() -> {
            first.fireEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSE_REQUEST));
            first.close();
            return null;
        });

        // The next window reads the stored values back, and its title is the bundle's TITLE
        // followed by " / 1.0.0".
        Stage next = show();
        assertEquals(ResourceBundle.getBundle("bundles.JP").getString("TITLE") + " / 1.0.0", next.getTitle());
        assertEquals("/some/module.jar", ((TextField) node(next, "edJar")).getText());
        assertEquals("/some/dir", ((TextField) node(next, "edDir")).getText());
        assertTrue(((CheckBox) node(next, "chLgs")).isSelected());
    }
}
