/*
 * A JavaFX controller that turns a jar holding exactly one pom.xml, plus sources and resources,
 * into a Maven project folder. The user picks the jar and a target folder, and start() checks both
 * and opens the jar. It then sends every entry that skip() lets through to handle(), which calls
 * handlePom, handleSource or handleResource. Those handlers rely on the currentJar, currentJarFile
 * and currentDirFile fields, which are set only while start() runs and are cleared in its finally
 * block. The chosen paths and the log filter are kept in user Preferences, loaded at startup and
 * saved when the window closes.
 */
package ru.dorrara.jp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import ru.dorrara.priv.tools.dcont.DCont;
import ru.dorrara.priv.tools.mdom.MDom;

public class JPController implements Initializable{
    /**
     * Prefix under the project folder for non-Java entries; the full entry name is appended to it.
     */
    private final static String RES_PATH = "src/main/resources/";
    private final static String SRC_PATH = "src/main/java/";
    /**
     * Loaded when the controller is built; its "version" key is shown in the window title.
     */
    private final ResourceBundle version = ResourceBundle.getBundle( "version");
    @FXML
    Button    btJar, btDir;
    @FXML
    TextField edDir, edJar;
    @FXML
    TextArea  edLog;
    @FXML
    CheckBox  chLgs;
    @FXML
    Button    btStart;
    /**
     * Both choosers are created on first use and then reused, so the folder set after one pick is
     * where the next dialog opens.
     */
    private FileChooser fc;
    private DirectoryChooser dc;

    @Override
    public void initialize(URL url, ResourceBundle rb){
        btJar.setOnAction(e -> choiceJar());
        btDir.setOnAction(e -> choiceDir());
        btStart.setOnAction(e -> start());
        
        // Run later so that btJar belongs to a scene and a window by the time getWindow() is
        // called; closing the window then saves the preferences.
        Platform.runLater(() -> getWindow().setOnCloseRequest(e -> savePreferences()));
        // Sets the title to "TITLE / version", for example "Project builder / 1.2"; the window is
        // cast to Stage.
        Platform.runLater(() -> ((Stage)getWindow()).titleProperty().set(rb.getString("TITLE") +" / " + version.getString("version")));
        
        loadPreferences();
    }


    /**
     * Writes to the user root node; a failing flush is ignored so the window still closes.
     */
    private void savePreferences() {
        try{
            Preferences pref = Preferences.userRoot();
            pref.put("JAR_NAME", edJar.getText());
            pref.put("DIR_NAME", edDir.getText());
            // The boolean is stored as "1" or "0", which loadPreferences reads back.
            pref.put("LOG_PREF", chLgs.isSelected()? "1" : "0");
            pref.flush();
        }catch(BackingStoreException e){}
    }
    
    /**
     * Missing keys give empty text fields and an unchecked filter box.
     */
    private void loadPreferences() {
        Preferences pref = Preferences.userRoot();
        edJar.setText(pref.get("JAR_NAME", ""));
        edDir.setText(pref.get("DIR_NAME", ""));
        chLgs.setSelected("1".equals(pref.get("LOG_PREF", "0")));
    }

    private Window getWindow() {
        return btJar.getScene().getWindow();
    }


    private void choiceJar() {
        if(fc == null){
            fc = new FileChooser();
            fc.titleProperty().set("Выберите JAR модуль 'XXI Век'");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("JAR files", "*.jar"));
        }
        // The dialog returns null on cancel, which leaves the Optional empty so nothing changes;
        // map is used only for its side effects.
        java.util.Optional.ofNullable(fc.showOpenDialog(getWindow())).map((f) -> {
            edJar.setText(f.getAbsolutePath());
            fc.setInitialDirectory(f.getParentFile());
            return null;
        });

    }

    private void choiceDir() {
        if(dc == null){
            dc = new DirectoryChooser();
            dc.titleProperty().set("Выберите папку для сохранения java проекта");
        }
        java.util.Optional.ofNullable(dc.showDialog(getWindow())).map((f) -> {
            edDir.setText(f.getAbsolutePath());
            dc.setInitialDirectory(f);
            return null;
        });

    }
    
    
    /**
     * Text is appended as given; newLine adds a single line break after it.
     */
    private void log(String text, boolean newLine, boolean warnOrError){
        // when the checkbox is selected only warnings and errors are shown
        if(!warnOrError && chLgs.isSelected()){
            return;
        }
        edLog.appendText(text);
        if(newLine){
            edLog.appendText("\n");
        }
    }

    private void log(String text, boolean newLine){
        log(text, newLine, false);
    }
    
    private void log(String text){
        log(text, true, false);
    }

    private void log_info(String text){
        log(text, true, true);
    }
    
    private void log_Warn(String text){
        log("warn: " + text, true, true);
    }

    private void log_Error(String text){
        log(text, true, true);
    }

    /**
     * The "ERROR:" header is logged as plain info, so the filter checkbox hides it, while the
     * message itself is always shown.
     */
    private void log_Error(Throwable th){
        log("ERROR:", true);
        log(th.getLocalizedMessage(), true, true);
    }
    
    /**
     * Valid only during start(); the handlers read them and finally resets them to null.
     */
    File currentJarFile = null;
    File currentDirFile = null;
    JarFile currentJar = null;
    
    /**
     * Runs on the FX thread: the first failure from checks, the pom count or any entry stops the
     * run and is logged. Files already copied stay in place.
     */
    private void start(){
        edLog.clear();
        try {
            edLog.getScene().setCursor(Cursor.WAIT);
            String jarName = edJar.getText();
            String dirName = edDir.getText();
            
            if(jarName == null || jarName.isEmpty()){
                throw new IllegalStateException("JAR name is empty");
            }
            
            if(dirName == null || dirName.isEmpty()){
                throw new IllegalStateException("DIR project is empty");
            }
            // Made absolute so getParentFile() returns a folder in processManifest and handlePom,
            // even for a bare name like "app.jar".
            this.currentJarFile = new File(jarName).getAbsoluteFile();
            this.currentDirFile = new File(dirName);
            
            log_info("Start process ...");
            log_info("JAR for project: " + jarName);
            log_info("DIR for project: " + dirName +"\n");
            
            if(!currentJarFile.exists()){
                throw new FileNotFoundException(jarName +" not exists.");
            }
            if(!currentJarFile.isFile()){
                throw new NoSuchFileException(jarName + " not is file.");
            } 
            if(!currentDirFile.exists()){
                // Creates only the last folder; if its parent is missing this throws, and the
                // error is logged.
                Files.createDirectory(this.currentDirFile.toPath());
            }else if(!currentDirFile.isDirectory()){
                throw new NotDirectoryException(dirName + " is file name.");
            } 
            currentJar = new JarFile(currentJarFile);
            
            // Only names containing a slash count, e.g. "META-INF/maven/g/a/pom.xml"; a top-level
            // "pom.xml" is not matched.
            long count = currentJar.stream().filter((z) -> z.getName().endsWith("/pom.xml")).count();
            if(count == 0){
                throw new RuntimeException("No 'pom.xml' in jar.");
            }else if(count > 1){
                throw new RuntimeException("To many - "+ count + ", 'pom.xml' in jar. Remove the extra pom's");
            }
            // A failed entry throws from handle(), which ends the forEach and reaches the catch
            // below.
            currentJar.stream().filter((e) -> !skip(e.getName())).forEach((e) -> {handle(e);});
        }catch(Throwable th){
            log_Error(th);
        }finally{
            edLog.getScene().setCursor(Cursor.DEFAULT);
            if(currentJar != null){
                try{ currentJar.close();}catch(IOException e){};
            }
            currentJar = null;
            currentJarFile = null;
            currentDirFile = null;
        }
    }

    /**
     * Directories, empty names and .class files are skipped. The pom.xml check comes before the
     * META-INF check, so a pom under META-INF is kept while the manifest and other META-INF
     * entries are dropped.
     */
    private boolean skip(String name){
        if(name == null || name.isEmpty()){
            return true;
        }
        
        if(name.charAt(name.length() - 1) == '/'){
            return true;
        }
        
        if(name.endsWith(".class")){
            return true;
        }

        if(name.endsWith("/pom.xml")){
            return false;
        }
        
        if(name.startsWith("META-INF")){
            return true;
        }
        
        return false;
    }

    
    /**
     * Resolves each space-separated Class-Path item against the jar's folder. Items whose file
     * exists are recorded, keyed by absolute path; missing ones only produce a warning.
     */
    private void processManifest(Manifest manifest, Map<String, String> depMap) {
        // A jar without a manifest names no Class-Path.
        String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
        if(classPath != null){
            String jarPath = currentJarFile.getParentFile().getAbsolutePath();
            List<String> depList = Arrays.asList(classPath.split(" "));
            depList.forEach((t) -> {
                File f = new File(jarPath, t.replace('/', File.separatorChar));
                if(!f.exists()){
                    log_Warn("    File '"+ f.getAbsolutePath() +"' def in manifect classpath, not exists!");
                }else{
                    String fileName = f.getAbsolutePath();
                    // The first artifact name recorded for a path is kept, so a jar listed in both
                    // manifests appears once.
                    if(!depMap.containsKey(fileName)){
                        // For example, "lib/a-1.0.jar" gives the artifactId "lib_a_1_0_jar".
                        depMap.put(fileName, t.replaceAll("[./-]", "_"));
                    }
                }
            });
        }
    }
    
    /**
     * Rewrites the packed pom. It requires the maven-jar-plugin manifestEntries node and sets
     * Codebase and Permissions there. It drops maven-dependency-plugin and adds system-scoped
     * dependencies built from two manifests, then writes the result into the project folder.
     */
    private void handlePom(JarEntry je) throws IOException{
        try{
            log_info("\nprocess pom.xml");
            log_info("load and parse pom.xml ... ");
            
            DCont dcCont = new MDom().e("project");
            dcCont.load(currentJar.getInputStream(je));
            
            log_info("ok");
            dcCont.e("dependencies").remove();
            dcCont.e("parent").remove();

            DCont dcPlugin = dcCont.list("//plugin[artifactId='maven-jar-plugin']/configuration/archive/manifestEntries").first();
            if(dcPlugin == null){
                throw new RuntimeException("No plugin 'maven-jar-plugin' in project pom.xml");
            }
            dcPlugin.e("Codebase").setVal("*");
            dcPlugin.e("Permissions").setVal("all-permissions");
            
            dcPlugin = dcCont.list("//plugin[artifactId='maven-dependency-plugin']").first();
            if(dcPlugin != null){
                dcPlugin.remove();
            }

            Map<String, String> depMap = new HashMap<>();
            
            Manifest manifest = currentJar.getManifest();
            processManifest(manifest, depMap);

            log_info("handle manifest ... ");
            // JInvFore.jar must sit next to the chosen jar; if it is missing, opening it throws
            // and the pom step fails.
            JarFile foreJar = new JarFile(new File(currentJarFile.getParentFile(), "JInvFore.jar"));
            // Closes the second jar once its manifest has been read.
            try(foreJar){
                processManifest(foreJar.getManifest(), depMap);
            }
            log_info("ok");
            
            DCont dcDep = dcCont.e("dependencies");
            // Each entry becomes one dependency with a fixed groupId and version. HashMap order is
            // unspecified, so the order of dependencies in the written pom can vary.
            depMap.forEach((k, v) -> {
                DCont ch = dcDep.appendChild("dependency");
                ch.e("groupId").setVal("ru.dorrara.jp");
                ch.e("version").setVal("1.0.0");
                ch.e("artifactId").setVal(v);
                ch.e("scope").setVal("system");
                ch.e("systemPath").setVal(k);
            });
            
            log_info("write pom.xml to project dir ... ");
            dcCont.write(new File(currentDirFile, "pom.xml"));
            log_info("ok");
            log_info("\ngo to " + currentDirFile.getAbsolutePath() +", run the Java IDE and load the POM of the project. Enjoy!");
        }catch(Throwable th){
            log_info("fail");
            throw th;
        }
    }
    
    private void handleSource(JarEntry je) throws IOException {
        try{
            log(je.getName() +" ... ", false);
            String name = je.getName();
            
            // keep the package path starting from "/ru/"
            int index = name.indexOf("/ru/");
            // For example, "app/src/ru/x/A.java" becomes "/ru/x/A.java"; a name without "/ru/" is
            // kept whole.
            if(index != -1){
                name = name.substring(index);
            }
            
            StringBuilder sb = new StringBuilder(SRC_PATH.length() + name.length());
            sb.append(SRC_PATH).append(name);
            String fileName = sb.toString().replace('/', File.separatorChar);
            
            // Rejects names that normalize outside the project folder, such as ones containing
            // "..".
            Path p = resolveInDir(fileName);
            
            Files.createDirectories(p.getParent());
            
            // Existing files are overwritten, so running twice into the same folder replaces
            // earlier copies.
            Files.copy(currentJar.getInputStream(je), p, StandardCopyOption.REPLACE_EXISTING);
            log("ok");
        }catch(Throwable th){
            log("fail");
            throw th;
        }
    }
    /**
     * Copies the entry under RES_PATH with its full name, e.g. "img/a.png" becomes
     * src/main/resources/img/a.png.
     */
    private void handleResource(JarEntry je)throws IOException{
        try{
            log(je.getName() +" ... ", false);
            StringBuilder sb = new StringBuilder(RES_PATH.length() + je.getName().length());
            sb.append(RES_PATH).append(je.getName());
            String fileName = sb.toString().replace('/', File.separatorChar);

            Path p = resolveInDir(fileName);

            Files.createDirectories(p.getParent());

            Files.copy(currentJar.getInputStream(je), p, StandardCopyOption.REPLACE_EXISTING);
            log("ok");
        }catch(Throwable th){
            log("fail");
            throw th;
        }
    }
    
    /**
     * Both paths are normalized before startsWith, which compares whole path elements. For
     * example, base "/p" with "../x" gives "/x", which does not start with "/p" and is refused.
     */
    private Path resolveInDir(String fileName) throws IOException {
        Path base = currentDirFile.toPath().toAbsolutePath().normalize();
        Path p = base.resolve(fileName).normalize();
        if(!p.startsWith(base)){
            throw new IOException("Entry '" + fileName + "' is outside of the project dir.");
        }
        return p;
    }
    
    /**
     * The pom test comes first, then ".java"; everything else is a resource. Checked exceptions
     * are wrapped because the forEach lambda in start() cannot throw them.
     */
    private void handle(JarEntry je){
        try{
            if(je.getName().endsWith("/pom.xml")){
                handlePom(je);
            } else if(je.getName().endsWith(".java")){
                handleSource(je);
            } else {
                handleResource(je);
            }
        }catch(Throwable th){
            throw new RuntimeException(th);
        }
    }

}
