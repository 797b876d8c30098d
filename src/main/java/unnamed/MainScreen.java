/*
 * Keeps the shown views in displayables, painting them bottom to top with the message panel on
 * top, and sends keys only to the last view. A second thread calls run, which ticks and then
 * repaints about every 50 ms. Each tick first writes queued requests to out, then dispatches the
 * messages present at its start. dispatch turns binary frames into maps, sprite data or images.
 * Text goes first to chat, then by tag to notices, text input, local commands or new panels.
 * paint, keyPressed and tick are synchronized on this screen, so they never overlap.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas: draws the shown MenuViews and the message panel, hands keys to the top view
 * and runs the frame loop that sends the requests and dispatches the messages.
 */
public final class MainScreen extends Canvas implements Runnable {

    public Vector displayables = new Vector();   // 显示中的界面, 最后一个在最上层
    public MapView mapView;
    // 地图的弹出菜单
    public String mapMenu = "<menu(x:map )>地图|[move]前往此地|[look]查看此地";
    public int imageState;
    public boolean menuOpen;
    public ChatManager chat;
    public DataOutputStream out;                 // 连接服务器时不为空

    // 由标记生成新面板
    public final MenuPanel openMenu(String markup, boolean show) {
        // The tag picks the panel kind: 3 for "<menu", 7 for "<qmsg" and 2 for anything else.
        MenuPanel panel = new MenuPanel(markup.startsWith("<menu") ? 3 : markup.startsWith("<qmsg") ? 7 : 2);
        showText(panel, markup, show);
        return panel;
    }

    // 把标记 <TAG(OPT)...>BODY 读入面板
    public final void showText(MenuPanel panel, String markup, boolean show) {
        Vector parts = readMarkup(markup);
        String body = (String) parts.lastElement();
        for (int i = 0; i < parts.size() - 1; i++) {
            String opt = (String) parts.elementAt(i);
            if (opt.startsWith("x:")) {
                // Options set fields by prefix: "x:" sets the prefix, "g:" keeps the single
                // character after it, and "@" turns on text input.
                panel.prefix = opt.substring(2);
            } else if (opt.startsWith("g:")) {
                panel.lastKey = opt.charAt(2);
            } else if (opt.equals("@")) {
                panel.textInput = true;
            } else if (opt.startsWith("c:")) {
                Vector options = new Vector();
                // A "c:" option is split at '|'. Menus keep every entry whole. Other panels take
                // at most the first two, each as [KEY]LABEL, with the key at index 2k and the
                // label at 2k+1; "[ok]Yes" as the first entry fills slots 0 and 1.
                AppContext.tokenizer.begin(opt, 2, "|");
                String s;
                while ((s = AppContext.tokenizer.nextToken()) != null) options.addElement(s);
                if (panel.kind == 3) {
                    panel.menuOptions = new String[options.size()];
                    options.copyInto(panel.menuOptions);
                } else {
                    panel.softKeys = new String[4];
                    for (int k = 0; k < options.size() && k < 2; k++) {
                        s = (String) options.elementAt(k);
                        panel.softKeys[k * 2] = s.substring(1, s.indexOf(']'));
                        panel.softKeys[k * 2 + 1] = s.substring(s.indexOf(']') + 1);
                    }
                }
            }
        }
        if (panel.kind == 3) {
            // 第一段为标题, 之后每段 [KEY]LABEL 一行
            Vector lines = new Vector();
            AppContext.tokenizer.begin(body, 0, "|");
            String s;
            while ((s = AppContext.tokenizer.nextToken()) != null) lines.addElement(s);
            // The first segment is the header, wrapped at the panel width. headerCount records how
            // many items it produced, so rows are counted after it.
            panel.appendItems((String) lines.elementAt(0), '9', panel.width);
            panel.headerCount = panel.items.size();
            for (int i = 1; i < lines.size(); i++) {
                s = (String) lines.elementAt(i);
                RichTextRenderer line = new RichTextRenderer();
                // Each row is laid out from the character after ']', and rawText keeps the key
                // between the brackets; "[look]查看此地" gives the key "look".
                line.layoutText(s, s.indexOf(']') + 1, 1000, '9', '9');
                line.rawText = s.substring(1, s.indexOf(']'));
                panel.items.addElement(line);
                panel.totalHeight += line.lineHeight;
            }
        } else {
            panel.appendItems(body, '9', panel.width);
        }
        // Panels sit at x 10, bottom-aligned above the soft keys, with the top kept at 10 or
        // below. For example, height 208, bar 18 and content 100 give bottom 190 and top 90.
        panel.x = 10;
        panel.bottom = AppContext.SCREEN_RANGE_H - AppContext.softKeyHeight;
        panel.top = panel.bottom - panel.totalHeight;
        if (panel.top < 10) panel.top = 10;
        // The contains check stops a panel that is already shown from being added again when
        // showText refills it.
        if (show && !displayables.contains(panel)) {
            displayables.addElement(panel);
            menuOpen = true;
        }
    }

    // 拆出标记的各个选项(不含括号), 最后一项为正文
    private static Vector readMarkup(String markup) {
        Vector parts = new Vector();
        // The tag name is skipped from index 1 up to the first '(' or '>'. Each parenthesised
        // option is kept without its brackets, and the body starts one character after the
        // options. "<menu(x:map )>地图|..." gives "x:map " with its trailing space, then "地图|...".
        int pos = 1;
        while (pos < markup.length() && markup.charAt(pos) != '(' && markup.charAt(pos) != '>') pos++;
        while (pos < markup.length() && markup.charAt(pos) == '(') {
            int end = markup.indexOf(')', pos);
            parts.addElement(markup.substring(pos + 1, end));
            pos = end + 1;
        }
        parts.addElement(markup.substring(pos + 1));
        return parts;
    }

    protected synchronized void paint(Graphics g) {
        AppContext.ui.drawBackground(g);
        for (int i = 0; i < displayables.size(); i++) {
            ((MenuView) displayables.elementAt(i)).paint(g);
        }
        AppContext.messagePanel.paint(g);
    }

    protected synchronized void keyPressed(int key) {
        // Only the topmost view receives keys.
        if (displayables.size() > 0) {
            ((MenuView) displayables.lastElement()).handleKey(key);
        }
    }

    // 帧循环
    public void run() {
        while (true) {
            tick();
            repaint();
            try {
                // The 50 ms sleep caps the loop at about 20 frames a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void tick() {
        AppContext.frameCount++;
        try {
            // A request is removed only after writeUTF succeeds, so a failed request stays at the
            // head of the queue.
            while (out != null && AppContext.requestQueue.size() > 0) {
                out.writeUTF((String) AppContext.requestQueue.elementAt(0));
                AppContext.requestQueue.removeElementAt(0);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        // 本帧开始时已有的消息, 处理中新加的留到下一帧
        for (int n = AppContext.messages.size(); n > 0; n--) {
            Object msg = AppContext.messages.elementAt(0);
            AppContext.messages.removeElementAt(0);
            // Each message is caught on its own, so one bad message does not stop the others in
            // the frame.
            try {
                dispatch(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatch(Object msg) {
        if (msg instanceof Object[]) {
            // 二进制帧: "#bin KIND NAME ARGS..." 和数据
            byte[] data = (byte[]) ((Object[]) msg)[1];
            // The header is read from index 5, past "#bin ", as space-separated kind and name. A
            // map adds two integers after them.
            AppContext.tokenizer.begin((String) ((Object[]) msg)[0], 5, " ");
            String kind = AppContext.tokenizer.nextToken();
            String name = AppContext.tokenizer.nextToken();
            if (kind.equals("map")) {
                MapView map = new MapView();
                map.mapName = name;
                int target = Integer.parseInt(AppContext.tokenizer.nextToken());
                map.loadMap(data, target, Integer.parseInt(AppContext.tokenizer.nextToken()));
            } else if (kind.equals("ch")) {
                NpcMenu.storeEntry(name, data);
                // NpcMenu.lastMissingName is cleared once the data has been stored.
                NpcMenu.lastMissingName = null;
            } else if (kind.equals("photo")) {
                AppContext.imageCache.put(name, Image.createImage(data, 0, data.length));
            }
            return;
        }
        String s = (String) msg;
        // chat sees every text message first, and a nonzero result means it was consumed.
        if (chat.handleCommand(s) != 0) return;
        if (s.startsWith("<smg>")) {
            // 同一条提示只排队一次
            if (!AppContext.messagePanel.messages.contains(s.substring(5))) {
                AppContext.messagePanel.messages.addElement(s.substring(5));
            }
        } else if (s.startsWith("<input")) {
            Vector parts = readMarkup(s);
            // The prefix resets on each request, but inputMaxLength is not reset, so without a
            // numeric option the previous length limit applies.
            AppContext.inputPrefix = "";
            for (int i = 0; i < parts.size() - 1; i++) {
                String opt = (String) parts.elementAt(i);
                if (opt.startsWith("x:")) {
                    AppContext.inputPrefix = opt.substring(2);
                } else if (opt.length() > 0 && opt.charAt(0) >= '0' && opt.charAt(0) <= '9') {
                    AppContext.inputMaxLength = Integer.parseInt(opt);
                }
            }
            AppContext.inputTitle = (String) parts.lastElement();
            AppContext.openInput();
        } else if (s.startsWith("<r>")) {
            // A "<r>" body is handled as if the user had chosen it.
            AppContext.showMessage(s.substring(3));
        } else if (s.startsWith("<")) {
            // Any other tag opens a new panel and shows it. Untagged text becomes a notice.
            openMenu(s, true);
        } else {
            AppContext.messagePanel.messages.addElement(s);
        }
    }
}
