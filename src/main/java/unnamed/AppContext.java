/*
 * Keeps the program-wide state in static fields, along with the helpers that use it. init must run
 * first: it fills the screen metrics and builds the Painter, FieldReader and MessagePanel that
 * later code reads through these fields. showMessage sends a chosen command to one of three
 * places: back into messages for local handling, to the shown views from the top down, or onto
 * requestQueue, which MainScreen.tick writes to the server. The resource loaders return null for a
 * missing or unreadable resource instead of throwing. openInput shows a TextBox whose confirmed
 * text goes back through showMessage.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * State shared by every screen: metrics, the main screen, the drawing helper, the message
 * queues and the fields that the screens hand to one another.
 */
public final class AppContext {

    public static Font font;
    public static int FONT_HEIGHT;
    public static int SCREEN_RANGE_W;
    public static int SCREEN_RANGE_H;
    public static int softKeyHeight;
    public static int frameCount;
    public static Random random = new Random();

    public static MainScreen host;
    public static Display display;
    public static Painter ui;
    public static FieldReader tokenizer;
    public static MessagePanel messagePanel;

    public static Vector messages = new Vector();     // 收到的消息、二进制帧和本地命令
    public static Vector requestQueue = new Vector(); // 待发送的命令
    public static Stack groupStack = new Stack();
    public static Hashtable imageCache = new Hashtable();

    public static String[] actionLabels = {
        "交谈", "交易", "任务", "攻击", "查看", "跟随", "组队", "私聊", "加为好友",
        "学习", "修理", "存取", "传送", "商店", "鉴定", "合成", "挑战", "离开"
    };
    public static String[] largeIconNames = {"p", "warn"};
    public static String[] smallIconNames = {"nb", "b"};

    public static String inputTitle;
    public static String inputPrefix;
    public static int inputMaxLength;
    public static int currentState;
    public static int imageIndex;
    public static boolean levelChanging;
    public static int pauseState;
    public static String pendingScene;
    public static byte[] pendingSceneData;
    public static boolean inputLocked;

    // 设置字体和屏幕尺寸
    public static void init(MainScreen screen, Display d) {
        host = screen;
        display = d;
        font = Font.getDefaultFont();
        FONT_HEIGHT = font.getHeight();
        // The soft key bar is one text line plus 2 pixels, so a 16-pixel font gives an 18-pixel
        // bar.
        softKeyHeight = FONT_HEIGHT + 2;
        SCREEN_RANGE_W = screen.getWidth();
        SCREEN_RANGE_H = screen.getHeight();
        ui = new Painter();
        tokenizer = new FieldReader();
        messagePanel = new MessagePanel();
    }

    public static void sendCommand(String s) {
        requestQueue.addElement(s);
    }

    // 用户选择的命令: ESC开头的在本地处理, 否则先交给显示中的界面, 没人处理就发给服务器
    public static void showMessage(String s) {
        // The ESC is dropped and the rest is queued as if it came from the server, so a later
        // MainScreen.tick dispatches it locally.
        if (s.length() > 0 && s.charAt(0) == '\u001b') {
            messages.addElement(s.substring(1));
            return;
        }
        Vector cmds = new Vector();
        cmds.addElement(s);
        // Views are tried from the topmost (last) one down. The loop stops once cmds is empty, so
        // a view claims the command by removing it. A negative layout result ends the search
        // early.
        for (int i = host.displayables.size() - 1; i >= 0 && cmds.size() > 0; i--) {
            if (((MenuView) host.displayables.elementAt(i)).layout(cmds) < 0) break;
        }
        // A command still in cmds was claimed by no view, so it goes to the server.
        if (cmds.size() > 0) sendCommand(s);
    }

    public static Image loadImage(String name) {
        try {
            // Names are looked up at the resource root with ".png" appended, and any failure
            // yields null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static AnimatedImage loadAnimation(String name) {
        byte[] data = readResource("/" + name + ".ch");
        return data == null ? null : new AnimatedImage(data, name);
    }

    // 读出整个资源, 没有时为 null
    public static byte[] readResource(String name) {
        try {
            // The stream is copied one byte at a time until read returns -1.
            InputStream in = AppContext.class.getResourceAsStream(name);
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) bos.write(b);
            in.close();
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static void drawSprite(Graphics g, int x, int y, String name) {
        AnimatedImage aimg = NpcMenu.getAnimation(name);
        if (aimg != null) {
            // The global frame counter is passed so the sprite's frame follows the frame loop.
            aimg.drawFrame(g, x + 12 - 8, y + 24, 0, frameCount);
        }
    }

    public static int toGameAction(int key) {
        try {
            // getGameAction throws for a key code it does not accept; 0 is returned then, which
            // matches no game action.
            return host.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // 文字输入框, 确定后把 inputPrefix + 输入内容 交给 showMessage
    public static void openInput() {
        final TextBox box = new TextBox(inputTitle, "", inputMaxLength, TextField.ANY);
        // The prefix is captured when the box opens, so a later change to inputPrefix does not
        // alter what this box sends.
        final String ret = inputPrefix;
        box.addCommand(new Command("确定", Command.OK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The text goes through showMessage, so a prefix starting with ESC keeps the
                // result local. Afterwards the main screen is shown again.
                showMessage(ret + box.getString());
                display.setCurrent(host);
            }
        });
        display.setCurrent(box);
    }
}
