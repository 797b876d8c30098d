package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The program as a user has it: GameMIDlet started once in MicroEmulator without a window, with
 * this class playing the server on a loopback port, and keys pressed through the display.
 */
final class Client {

    static final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
    private static DataOutputStream out;

    static synchronized void start() throws Exception {
        if (out == null) {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            System.setProperty("game.server", "localhost:" + server.getLocalPort());
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
            Socket link = server.accept();
            out = new DataOutputStream(link.getOutputStream());
            final DataInputStream in = new DataInputStream(link.getInputStream());
            Thread reader = new Thread() {
                public void run() {
                    try {
                        while (true) commands.add(in.readUTF());
                    } catch (Exception e) {
                        // the client closed the link
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
        synchronized (AppContext.host) {
            AppContext.host.displayables.removeAllElements();
            AppContext.host.mapView = null;
            AppContext.messages.removeAllElements();
            AppContext.groupStack.removeAllElements();
            AppContext.messagePanel.messages.removeAllElements();
            AppContext.messagePanel.textBlock = null;
        }
        AppContext.display.setCurrent(AppContext.host);
        settle();
        commands.clear();
    }

    // a server message, handled once the frame loop has dispatched it
    static void send(String text) throws Exception {
        out.writeUTF(text);
        out.flush();
        settle();
    }

    static void sendBinary(String text, byte[] data) throws Exception {
        out.writeUTF(text);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        settle();
    }

    // a key as the user presses it, handled once the display has dealt with it
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        final CountDownLatch done = new CountDownLatch(1);
        AppContext.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        settle();
    }

    // waits until the reader and two full frames have passed
    static void settle() throws Exception {
        Thread.sleep(150);
        int start = AppContext.frameCount;
        long end = System.currentTimeMillis() + 5000;
        while (AppContext.frameCount < start + 2 && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    // the next command that the client sent, or null
    static String command() throws Exception {
        return commands.poll(3, TimeUnit.SECONDS);
    }

    static MenuPanel top() {
        Object view = AppContext.host.displayables.isEmpty() ? null : AppContext.host.displayables.lastElement();
        return view instanceof MenuPanel ? (MenuPanel) view : null;
    }

    // the text of all the lines of a panel
    static String text(MenuPanel panel) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < panel.items.size(); i++) sb.append(text((RichTextRenderer) panel.items.elementAt(i)));
        return sb.toString();
    }

    // the message panel's line once one is shown, read while no frame is painted
    static String message() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            synchronized (AppContext.host) {
                RichTextRenderer line = AppContext.messagePanel.textBlock;
                if (line != null || System.currentTimeMillis() > end) return line == null ? null : text(line);
            }
            Thread.sleep(20);
        }
    }

    // the text of a laid-out line, without its control tokens
    static String text(RichTextRenderer line) {
        StringBuilder sb = new StringBuilder();
        for (String token : line.formattedText.split("\t")) {
            if (token.length() > 0 && token.charAt(0) >= ' ') sb.append(token);
        }
        return sb.toString();
    }

    // the screen as the frame loop would paint it now
    static int[] screen() {
        Image image = Image.createImage(AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
        synchronized (AppContext.host) {
            AppContext.host.paint(image.getGraphics());
        }
        int[] rgb = new int[AppContext.SCREEN_RANGE_W * AppContext.SCREEN_RANGE_H];
        image.getRGB(rgb, 0, AppContext.SCREEN_RANGE_W, 0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
        return rgb;
    }

    // whether a colour is painted in the rows from..to (all rows when to is 0)
    static boolean shown(int colour, int from, int to) {
        int[] rgb = screen();
        int end = to == 0 ? rgb.length : Math.min(to, AppContext.SCREEN_RANGE_H) * AppContext.SCREEN_RANGE_W;
        for (int i = Math.max(from, 0) * AppContext.SCREEN_RANGE_W; i < end; i++) {
            if ((rgb[i] & 0xffffff) == colour) return true;
        }
        return false;
    }
}
