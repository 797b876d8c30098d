/*
 * Starts the program once, then reads server messages on its own thread while MainScreen runs the
 * frame loop on a second thread. Text messages are appended to AppContext.messages. A message
 * starting with "#bin " is followed by a length and that many bytes, and is queued as a
 * string-and-bytes pair. Setting host.out lets the frame loop start sending; any error clears it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: sets up the shared state, the main screen and the chat, then runs the
 * link to the game server (system property game.server, HOST:PORT) beside the frame loop.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    protected void startApp() {
        // startApp can be called again after a pause, and a non-null host means setup has already
        // happened.
        if (AppContext.host != null) return;
        MainScreen screen = new MainScreen();
        screen.setFullScreenMode(true);
        AppContext.init(screen, Display.getDisplay(this));
        screen.chat = new ChatManager();
        AppContext.display.setCurrent(screen);
        new Thread(this).start();
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // 服务器连接: 读到的每条消息放入 AppContext.messages
    public void run() {
        String address = System.getProperty("game.server");
        // Without the property, the client connects to port 7070 on the local host.
        if (address == null) address = "localhost:7070";
        try {
            StreamConnection conn = (StreamConnection) Connector.open("socket://" + address);
            DataInputStream in = conn.openDataInputStream();
            AppContext.host.out = conn.openDataOutputStream();
            while (true) {
                String s = in.readUTF();
                if (s.startsWith("#bin ")) {
                    // The byte count follows the string as a 4-byte int, and readFully blocks
                    // until all of it has arrived.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    AppContext.messages.addElement(new Object[] {s, data});
                } else {
                    // Messages containing "(g:" are also pushed onto groupStack, besides being
                    // queued.
                    if (s.indexOf("(g:") >= 0) AppContext.groupStack.push(s);
                    AppContext.messages.addElement(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing out makes tick skip sending, so requests stay queued.
            AppContext.host.out = null;
        }
    }
}
