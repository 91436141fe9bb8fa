/*
 * Loads mainWindow.fxml and drives its controller through its controls, which it finds by fx:id.
 * Every access to the UI goes through onFx, which runs the work on the JavaFX thread and waits up
 * to 10 seconds for the result. The echo test starts the shell script in stubs with a device path
 * inside the temporary folder, connects to that path and expects each line it sends to come back
 * into the console.
 */
package com.c256.foenix.serialConsole;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainWindowControllerTest
{
    @TempDir
    Path dir;

    private Process board;
    private Parent root;

    @BeforeAll
    static void startToolkit()
    {
        try
        {
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM, and that case is ignored.
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
    }

    private static <T> T onFx(Callable<T> task) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() ->
        {
            try
            {
                result.complete(task.call());
            }
            catch (Exception e)
            {
                result.completeExceptionally(e);
            }
        });
        // A task that takes longer than 10 s gives a TimeoutException, and an exception from the
        // task comes back wrapped in an ExecutionException.
        return result.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private <T> T find(String id)
    {
        // The cast is unchecked, so a wrong type fails at the caller's use, and an unknown id
        // gives null.
        return (T) root.lookup("#" + id);
    }

    @BeforeEach
    void loadWindow() throws Exception
    {
        root = onFx(() -> FXMLLoader.load(Main.class.getResource("mainWindow.fxml")));
    }

    @AfterEach
    void stopBoard() throws Exception
    {
        if (board != null)
        {
            // While connected, firing the button disconnects, which closes the port before the
            // script is destroyed.
            onFx(() -> { ((Button) find("connectButton")).fire(); return null; });
            board.destroy();
        }
    }

    @Test
    void typedLinesComeBackFromTheBoard() throws Exception
    {
        Path tty = dir.resolve("fxboard");
        board = new ProcessBuilder("bash", "stubs/echo-board.sh", tty.toString()).inheritIO().start();
        // Waits at most 100 × 50 ms = 5 s for the script to create the device path.
        for (int i = 0; i < 100 && !Files.exists(tty); i++)
        {
            Thread.sleep(50);
        }

        onFx(() ->
        {
            ((ComboBox<String>) find("portChoice")).getEditor().setText(tty.toString());
            ((Button) find("connectButton")).fire();
            return null;
        });
        // The button reads "Disconnect" only once the port has opened.
        assertEquals("Disconnect", onFx(() -> ((Button) find("connectButton")).getText()));
        for (String line : new String[] { "hello", "board" })
        {
            onFx(() ->
            {
                TextField input = find("inputLine");
                input.setText(line);
                // Firing an ActionEvent on the field runs its action handler, the same as pressing
                // Enter.
                input.fireEvent(new javafx.event.ActionEvent());
                return null;
            });
        }

        String shown = "";
        // Each line goes out as "hello\r", and the controller turns the returning \r into \n, so
        // the console should end up as "hello\nboard\n"; polls for up to 5 s.
        for (int i = 0; i < 100 && !shown.equals("hello\nboard\n"); i++)
        {
            Thread.sleep(50);
            shown = onFx(() -> ((TextArea) find("consoleText")).getText());
        }
        assertEquals("hello\nboard\n", shown);
    }

    @Test
    void connectWithoutPortShowsMessage() throws Exception
    {
        onFx(() ->
        {
            ((ComboBox<String>) find("portChoice")).getEditor().setText("");
            ((Button) find("connectButton")).fire();
            return null;
        });
        assertEquals("Choose or type a serial port first.", onFx(() -> ((Label) find("statusLabel")).getText()));
        // The label is still "Connect" because no port was assigned.
        assertEquals("Connect", onFx(() -> ((Button) find("connectButton")).getText()));
    }
}
