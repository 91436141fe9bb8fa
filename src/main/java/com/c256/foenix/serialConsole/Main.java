/*
 * Starts the JavaFX serial console window. The layout is loaded from mainWindow.fxml, and the
 * title and icon are set. Closing the window exits both the JavaFX runtime and the JVM.
 */
package com.c256.foenix.serialConsole;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application
{
    @Override
    public void start(Stage primaryStage) throws Exception
    {
        // The FXML and icon paths resolve relative to this class's package on the classpath.
        Parent root = FXMLLoader.load(getClass().getResource("mainWindow.fxml"));
        primaryStage.setTitle("FX Serial Console");
        primaryStage.getIcons().add(new Image(String.valueOf(getClass().getResource("res/icon.png"))));
        primaryStage.setScene(new Scene(root, 1200, 650));
        primaryStage.show();

        // System.exit after Platform.exit also ends any non-daemon threads still running, which
        // would otherwise keep the process alive.
        primaryStage.setOnCloseRequest(event -> {

            Platform.exit();
            System.exit(0);
        });

    }

    public static void main(String[] args)
    {
        // Creates the Application instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
