/*
 * JavaFX entry point: start builds the window from the /fxml/JP.fxml layout with texts from the
 * bundles.JP resource bundle and shows it, and main hands its arguments to the JavaFX launcher.
 */
package ru.dorrara.jp;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class MainApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/JP.fxml"), ResourceBundle.getBundle("bundles.JP"));
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
