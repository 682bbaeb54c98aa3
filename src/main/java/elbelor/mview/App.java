/*
 * Shows a splash window, checks five installed files against stored MD5 checksums, and then starts
 * the mview.exe program and watches its output. start() configures logging, opens the splash with
 * a 30-second timer, and runs validateMview(), which on a first run (no stored checksums) writes
 * the mview.hcs file and on later runs compares it entry by entry in list order. If the check
 * passes, launchMview() starts the process and a background thread reads its stdout for a success
 * marker. Every path ends in end(), which exits the JVM, whether from the timer, the close button
 * or the watcher thread.
 */
package elbelor.mview;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX App
 */
public class App extends Application {
    /**
     * Shared by the static uncaught-exception handler and the instance methods, so it must be
     * static.
     */
    protected static Logger log = LoggerFactory.getLogger(App.class);
    /**
     * Written and read only by the output-watcher thread; true once a recognised marker line was
     * seen.
     */
    boolean launch_start_flag = false;
    
    // main entry
    public static void main(String[] args) {
        // for exception catch
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            // Installed before launch(), so it also applies to the JavaFX threads, which are
            // started afterwards.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Logs only at trace level, so with a stricter configured level only the printed
                // stack trace remains.
                log.trace("uncaughtException : Thread {}, Error{}", t, e.getMessage(), e);
                e.printStackTrace();
            }
        });
        
        // launching javafx
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Runs first so that every later log call goes through the configuration loaded from the
        // working directory.
        logsetting();
        log.trace("mview_splash start....");
        // The returned stage is not kept; the splash closes only through its own timer or its
        // close button.
        showSplash(30);

        // On a failed check the error box has already been shown and closed; the splash stays open
        // until its timer or close button exits the JVM.
        if (!validateMview())
            return;

        // mview run
        launchMview();
    }

    /**
     * Uses the same working-directory base as the checksum methods, so it starts the same
     * executable that was hashed.
     */
    private void launchMview() {
        Path currentPath = Paths.get(System.getProperty("user.dir"));

        // InteliJ debug에서는 parent path 밑에 mview_build 가 있음
        Path parentPath = currentPath.getParent();
        // Path.endsWith compares whole name elements, so only a parent directory named exactly
        // this matches, not a name that merely ends in these characters.
        if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
            currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
        }

       String mview_path = currentPath.toAbsolutePath() + "/mview.exe";
        try {
            log.trace("launchMview - {}", mview_path);
            ProcessBuilder pb = new ProcessBuilder(mview_path);
            // The process's stderr is never read; only stdout is watched.
            Process process = pb.start();
            // Get input streams
            InputStream inStream = process.getInputStream();
            // Reading the child's output blocks, so it is done off the JavaFX thread to keep the
            // splash responsive.
            new Thread(new Runnable () {
                @Override
                public void run() {
                    log.trace("launchMview - check process started");
                    InputStreamReader reader = new InputStreamReader(inStream);
                    BufferedReader br = new BufferedReader(reader);
                    String st = "";
                    try {
                        // A failed read leaves st as the empty string, and the loop below then
                        // stops without seeing a marker.
                        st = br.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // mview 출력을 읽어 로그인 창 표시 또는 이미 실행 중 메시지가 나올 때까지 확인
                    while(st != null && !st.isEmpty()){
                        // The loop also stops on end of stream (null) or on the first empty line,
                        // which counts as a failed start unless a marker came earlier.
                        System.out.println("scan : " + st);
                        log.trace("readLine : {}", st);
                        // Either marker counts as a successful start: the login dialog appeared,
                        // or the program reported that it is already running.
                        if(st.indexOf("Login dialog show") >= 0 ) {
                            launch_start_flag = true;
                            log.trace("launchMview - check process started : login dialog show");
                            break;
                        }
                        if(st.indexOf("isPortOpen :") >= 0 ) {
                            log.trace("launchMview - check process started : mView is alread running");
                            launch_start_flag = true;
                            break;
                        }
                        try {
                            st = br.readLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    log.trace("readLine closed");
                    try {
                        br.close();
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // On failure the alert must be created on the JavaFX thread, hence runLater;
                    // end() runs after the user dismisses it.
                    if(!launch_start_flag) {
                        // Failed to run mView
                        // show warning info
                        Platform.runLater(() -> { // UI Thread 에서 실행
                        log.warn("Failed to run mView.");
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Warning Dialog");
                        alert.setHeaderText("Look, a Warning Dialog");
                        alert.setContentText("Failed to run the program.");
                        alert.showAndWait();
                        end();
                        });
                    } else
                        end();
                }
            }).start();
        }catch(Exception e ){
            // Start failures, such as a missing executable, are only logged; the splash timer
            // still ends the app later.
            log.trace("launchMview failed", e);
        }
    }

    /**
     * Must be called on the JavaFX thread because it blocks in showAndWait; it always returns
     * true.
     */
    public static boolean showErrBox(String err) {
        Alert alert = new Alert(Alert.AlertType.ERROR, err, ButtonType.OK);
        alert.setResizable(true);
        // The dialog's own window is raised and kept on top so the error is not hidden behind the
        // splash.
        Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        stage.toFront();
        alert.setTitle("Error!!!");
        alert.setHeaderText(null);
        alert.setContentText(err);
        alert.showAndWait();
        return true;
    }

    /**
     * Returns true on a first run or when every stored checksum matches the current one at the
     * same position.
     */
    private boolean validateMview() {
        String pathCRC = validate_filenameCRC();

        List<String> filelist = validate_filelist();
        List<String> readCRC = validate_readCRC(pathCRC);
        List<String> curCRC = validate_generateCRC(filelist);

        // An empty list also results when mview.hcs is missing or cannot be read, so in that case
        // the file is written again from the current checksums.
        if (readCRC.isEmpty()) {
            // first run
            validate_writeCRC(pathCRC, filelist, curCRC);
            return true;
        } else if (readCRC.size() != curCRC.size()) {
            // check file has been added or deleted
            showErrBox("Files have been forged or altered. Exit the program.");
            // A count difference means entries were added or removed. A file that cannot be hashed
            // is stored as "path," with an empty checksum; split drops that trailing empty field,
            // so the line is skipped on reading and the next run sees one entry fewer.
            return false;
        } else {
            // read == cur
            for ( int n = 0; n < curCRC.size(); n++)
                if (!readCRC.get(n).equals(curCRC.get(n))) {
                    // Both sides are upper case: stored values are upper-cased when read, and the
                    // current values come from convertHex2Str.
                    showErrBox("Files have been forged or altered. Exit the program.");
                    return false;
                }
        }

        return true;
    }

    /**
     * Keeps the checksum file beside the executable, using the same base directory as
     * validate_filelist.
     */
    private String validate_filenameCRC() {
        Path currentPath = Paths.get(System.getProperty("user.dir"));

        // InteliJ debug에서는 parent path 밑에 mview_build 가 있음
        Path parentPath = currentPath.getParent();
        if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
            currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
        }

        return currentPath.toAbsolutePath() + "/mview.hcs";
    }

    private List<String> validate_filelist() {

        List<String> filelist = new ArrayList<String>();
        Path currentPath = Paths.get(System.getProperty("user.dir"));

        // InteliJ debug에서는 parent path 밑에 mview_build 가 있음
        Path parentPath = currentPath.getParent();
        if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
            currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
        }

        // 무결성 검사 대상 파일 목록
        filelist.add(currentPath.toAbsolutePath() + "/mview.exe");
        // The order of this list fixes the order of lines in mview.hcs, and the comparison is
        // positional.
        filelist.add(currentPath.toAbsolutePath() + "/mview_modernizer.exe");
        filelist.add(currentPath.toAbsolutePath() + "/lib/mdcpk_extcmd-0.0.0.1.jar");
        filelist.add(currentPath.toAbsolutePath() + "/plugin/BreastUS/mvwbus.exe");
        filelist.add(currentPath.toAbsolutePath() + "/plugin/BreastUsSave/mvwsave.exe");

        return filelist;
    }

    /**
     * Produces exactly one entry per file, in the same order; a file that fails to read gives an
     * empty string instead of a gap.
     */
    private List<String> validate_generateCRC(List<String> filelist) {
        List<String> genCRC = new ArrayList<String>();
        if (filelist == null || filelist.isEmpty()) {
            return genCRC;
        }

        for (String filepath : filelist) {
            byte[] dataBytes = null;
            try {
                // A new digest per file, so no data carries over between files.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(Files.readAllBytes(Paths.get( filepath )));
                dataBytes = md.digest();
            } catch (Exception e) {
                log.trace("open file and make md5 failed. file = {}", filepath, e);
            }

            // A failed hash leaves dataBytes null, which becomes "".
            String myChecksum = convertHex2Str(dataBytes);
            genCRC.add(myChecksum);
        }

        return genCRC;
    }

    /**
     * Returns false without writing if the two lists differ in length.
     */
    private boolean validate_writeCRC(String filepath, List<String> filelist, List<String> crcs) {
        if (filelist.size() != crcs.size()) {
            log.trace("file and crc are mismatched");
            return false;
        }
        // Must resolve to the same base as validate_filelist, because its length is used to strip
        // the prefix from each file path below.
        Path currentPath = Paths.get(System.getProperty("user.dir"));

        // InteliJ debug에서는 parent path 밑에 mview_build 가 있음
        Path parentPath = currentPath.getParent();
        if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
            currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
        }

        StringJoiner sj = new StringJoiner("\r\n");
        for (int n=0;n<crcs.size();n++) {
            Path path = Paths.get(filelist.get(n));
            // For example, with base /opt/app the entry /opt/app/lib/x.jar becomes ./lib/x.jar.
            String strPath = "." + path.toString().substring( currentPath.toString().length());
            strPath = strPath.replace("\\","/");
            // Collapses doubled slashes left after the backslash replacement; each replace call
            // handles non-overlapping pairs in a single pass.
            strPath = strPath.replace("//","/");
            // Written in lower case; validate_readCRC upper-cases it again, so the case stored in
            // the file does not matter.
            sj.add(strPath +"," + crcs.get(n).toLowerCase());
        }
        LocalDateTime now = LocalDateTime.now();
        // Added as the last line; the reader skips it by its prefix, so it is not counted as a
        // checksum.
        sj.add("Installation Date and Time=" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        try {
            File crcfile = new File(filepath);
            // Creates the directory chain first so that the writer does not fail on a missing
            // folder.
            crcfile.getParentFile().mkdirs();
            if( !crcfile.exists() )
                crcfile.createNewFile();
            // The FileWriter overwrites existing content, and the entries are separated by CRLF.
            FileWriter fw = new FileWriter(crcfile);
            BufferedWriter writer = new BufferedWriter(fw);
            writer.write(sj.toString());
            writer.close();
        } catch (Exception e) {
            log.trace("write md5 failed. file = {}", filepath, e);
            return false;
        }

        return true;
    }

    /**
     * Returns only the checksum field of lines with exactly one comma, in file order. Any read
     * error stops reading and returns what was collected so far.
     */
    private List<String> validate_readCRC(String filepath) {
        List<String> readCRC = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(filepath))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Installation Date and Time=")) {
                    continue;
                }
                String[] substrs = line.split(",");
                if (substrs.length != 2) {
                    continue;
                }
                // Upper-cased so it matches the form produced by convertHex2Str.
                readCRC.add(substrs[1].toUpperCase());
            }
        } catch (Exception e) {
            log.trace("read md5 failed. file = {}", filepath, e);
        }

        return readCRC;
    }

    /**
     * Null and empty input both give "", so a failed digest compares as an empty checksum.
     */
    private String convertHex2Str(byte[] hexdata) {
        StringBuffer sb = new StringBuffer();
        if (hexdata == null) {
            return "";
        }
        if (hexdata.length == 0) {
            return "";
        }

        for (byte hex : hexdata) {
            // Masking turns a signed byte into 0 to 255 before formatting, for example -1 becomes
            // 255, then "ff", then "FF" after upper-casing; a 16-byte MD5 gives 32 characters.
            sb.append(String.format("%02x", hex & 0xFF));
        }

        return sb.toString().toUpperCase();
    }

    private void end() {
        log.trace("mview_splash closed....");
        // Ends the whole JVM, not just the JavaFX stage, so it works from any thread.
        Runtime.getRuntime().exit(0);
    }

    private void logsetting() {
        try {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            JoranConfigurator configurator = new JoranConfigurator();
            System.out.println("log config path = " + System.getProperty("user.dir") + "/mview_splash_log_config.xml");
            // If this file cannot be opened, the exception comes before reset(), so the default
            // logback setup stays in place; every failure is silently ignored.
            FileInputStream configStream =  new FileInputStream(System.getProperty("user.dir") + "/mview_splash_log_config.xml");

            // Reset clears the existing appenders so that the file configuration replaces them
            // rather than adding to them.
            loggerContext.reset();
            configurator.setContext(loggerContext);
            configurator.doConfigure(configStream);
            configStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a borderless 600x468 window with a background image and a close button, and schedules
     * exit after display_sec seconds.
     */
    private Stage showSplash(int display_sec) {
        Pane emptyPane = new Pane();

        Button btnClose = new Button("X");
        emptyPane.getChildren().add(btnClose);
        // Pins the button to the right edge: with width 600 and a button 30 wide, x is 600 - 30 -
        // 20 = 550.
        btnClose.layoutXProperty().bind(emptyPane.widthProperty().subtract(btnClose.widthProperty()).subtract(20));
        // Height minus height is always 0, so y stays fixed at 20.
        btnClose.layoutYProperty().bind(emptyPane.heightProperty().subtract(emptyPane.heightProperty()).add(20));
        btnClose.setFont( Font.font ("Arial", FontWeight.NORMAL,15));
        btnClose.setTextFill(Color.rgb(189,24,65));
        btnClose.setStyle("-fx-background-color: transparent;");

        btnClose.setOnAction(e-> end()
        );
        // set image
        Scene scene = new Scene(emptyPane, 600, 468);
        // The image URL is a classpath resource path resolved by the CSS loader.
        emptyPane.setStyle("-fx-background-image: url(/img/mview_logon600.png)");

        Stage splashStage = new Stage();

        splashStage.initStyle(StageStyle.UNDECORATED);
        splashStage.setScene(scene);
        splashStage.show();

        // The timer runs on the JavaFX thread and fires once.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(display_sec), event -> {
            // end display mview_splash (with delay)
            log.trace("It's been {} seconds, and the mview_splash is over!", display_sec);
            splashStage.hide();
            // Exits even while mview is still being checked or started, so the launcher lives at
            // most display_sec seconds.
            end();
        }));
        timeline.play();

        return splashStage;
    }
}
