/*
 * Connects a JavaFX window to one serial port through jSerialComm. The port field is the only
 * shared state: null means disconnected, so the connect handler toggles between opening and
 * closing, and the send handler refuses to write while it is null. Received bytes arrive on the
 * library's listener thread and are passed to the JavaFX thread before they touch the text area.
 */
package com.c256.foenix.serialConsole;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import java.nio.charset.StandardCharsets;

/**
 * Controller of mainWindow.fxml: opens the chosen serial port, shows what comes in and sends each
 * typed line followed by a carriage return.
 */
public class MainWindowController
{
    @FXML
    private ComboBox<String> portChoice;
    @FXML
    private TextField baudRate;
    @FXML
    private Button connectButton;
    @FXML
    private Label statusLabel;
    @FXML
    private TextArea consoleText;
    @FXML
    private TextField inputLine;

    /**
     * Null while disconnected; assigned only after the port has opened and its listener is
     * attached, so a failed open leaves the window in the disconnected state.
     */
    private SerialPort port;

    @FXML
    private void initialize()
    {
        // The list is filled once, when the FXML loads, so ports that appear later are not listed,
        // though their path can still be typed.
        for (SerialPort p : SerialPort.getCommPorts())
        {
            portChoice.getItems().add(p.getSystemPortPath());
        }
    }

    @FXML
    private void onConnect()
    {
        if (port != null)
        {
            // The listener is detached, the port closed and the field cleared, so the next press
            // of the same button opens a port again.
            port.removeDataListener();
            port.closePort();
            port = null;
            connectButton.setText("Connect");
            statusLabel.setText("Disconnected");
            return;
        }

        // The editor's text is read rather than a selected item, so a path typed by hand is used
        // as well.
        String name = portChoice.getEditor().getText().trim();
        if (name.isEmpty())
        {
            statusLabel.setText("Choose or type a serial port first.");
            return;
        }

        try
        {
            SerialPort opened = SerialPort.getCommPort(name);
            // An empty or non-numeric baud rate makes parseInt throw NumberFormatException, a
            // RuntimeException, which the catch below reports as "Could not open"; the frame is 8
            // data bits, one stop bit, no parity.
            opened.setComPortParameters(Integer.parseInt(baudRate.getText().trim()), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            if (!opened.openPort())
            {
                statusLabel.setText("Could not open " + name);
                return;
            }
            opened.addDataListener(new SerialPortDataListener()
            {
                @Override
                public int getListeningEvents()
                {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
                }

                @Override
                public void serialEvent(SerialPortEvent event)
                {
                    // The board ends its lines with carriage returns; the text area needs "\n".
                    String text = new String(event.getReceivedData(), StandardCharsets.ISO_8859_1).replace("\r\n", "\n").replace('\r', '\n');
                    // serialEvent runs on the library's thread, and appendText must run on the
                    // JavaFX application thread.
                    Platform.runLater(() -> consoleText.appendText(text));
                }
            });
            port = opened;
            connectButton.setText("Disconnect");
            statusLabel.setText("Connected to " + name);
        }
        catch (RuntimeException e)
        {
            statusLabel.setText("Could not open " + name);
        }
    }

    @FXML
    private void onSend()
    {
        if (port == null)
        {
            statusLabel.setText("Not connected.");
            return;
        }
        // "hello" becomes six bytes ending in 0x0D; ISO-8859-1 turns characters above 255 into
        // '?'.
        byte[] data = (inputLine.getText() + "\r").getBytes(StandardCharsets.ISO_8859_1);
        port.writeBytes(data, data.length);
        inputLine.clear();
    }
}
