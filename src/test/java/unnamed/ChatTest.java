package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Private chat: messages kept in the "imkop" record store, the contact list and its actions. */
public class ChatTest {

    static final int DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    @Before
    public void setUp() throws Exception {
        Client.start();
        synchronized (AppContext.host) {
            AppContext.host.chat.handleCommand("<imSure1");
        }
        Client.start();
        Client.send("<imold(im:100\u001dalice\u001dAlice\u001dM)>hi bob");
        Client.send("<imold(im:101\u001dcarol\u001dCarol\u001dF)>hey");
        Client.send("<imold(im:102\u001dalice\u001dAlice\u001dM)>again");
    }

    @Test
    public void messagesAreStoredCountedListedAndKeptOverARestart() throws Exception {
        Client.send("<imold(im:102\u001dalice\u001dAlice\u001dM)>again");  // the same message twice
        ChatManager chat = AppContext.host.chat;
        assertEquals(3, chat.unreadCount);
        assertEquals(2, chat.contacts.size());
        assertEquals(2, ((ChatContact) chat.contacts.elementAt(0)).rows.size());

        Client.send("<imshow>");
        MenuPanel list = Client.top();
        RichTextRenderer alice = (RichTextRenderer) list.items.elementAt(3);
        assertEquals("alice", alice.rawText);
        assertTrue(alice.formattedText.indexOf("\u00020") > 0);  // {nb}: unread
        assertEquals(" Alice[M](2)", Client.text(alice));

        ChatManager restarted = new ChatManager();
        assertEquals(2, restarted.contacts.size());
        ChatContact alice2 = (ChatContact) restarted.contacts.elementAt(0);
        if (!"alice".equals(alice2.account)) alice2 = (ChatContact) restarted.contacts.elementAt(1);
        assertEquals("Alice", alice2.nickname);
        assertEquals(2, alice2.unreadCount);
        assertEquals(2, alice2.rows.size());
        assertEquals(102, alice2.maxTime);
        assertEquals(100, alice2.minTime);
    }

    @Test
    public void lookShowsTheConversationMarksItReadAndReplies() throws Exception {
        Client.send("<imshow>");
        Client.key(Canvas.KEY_NUM3);  // alice: her options
        Client.key(FIRE);             // look
        MenuPanel talk = Client.top();
        assertEquals("hi bob", Client.text((RichTextRenderer) talk.items.elementAt(0)));
        assertEquals("again", Client.text((RichTextRenderer) talk.items.elementAt(1)));
        assertEquals(1, AppContext.host.chat.unreadCount);
        assertEquals(0, AppContext.host.chat.replyContact.unreadCount);

        Client.key(SOFT1);            // reply
        Client.settle();
        answer("see you");
        assertEquals("\u0016xxim alice say see you", Client.command());
        assertSame(talk, Client.top());
        assertEquals("\u4f60\u56de\u590d\u9053\uff1asee you", Client.text((RichTextRenderer) talk.items.lastElement()));
        assertEquals(3, AppContext.host.chat.replyContact.rows.size());

        Client.key(SOFT1);
        Client.settle();
        answer("");                   // empty input: back to the conversation
        assertSame(talk, Client.top());
        assertNull(Client.command());

        Client.key(SOFT2);            // back to the list
        assertEquals(3, Client.top().kind);
        assertEquals(1, AppContext.host.chat.state);
    }

    @Test
    public void contactActionsAreForwardedToTheServer() throws Exception {
        String[] sent = {"~\u0016xximAcc alice info", "~\u0016xximAcc alice photo", "~\u0016xximAcc alice fnd"};
        for (int i = 0; i < sent.length; i++) {
            Client.send("<imshow>");
            Client.key(Canvas.KEY_NUM3);
            for (int k = 0; k <= i; k++) Client.key(DOWN);
            Client.key(FIRE);
            assertEquals(sent[i], Client.command());
        }
        Client.send("<imshow>");
        Client.key(Canvas.KEY_NUM1);  // the friend list
        assertEquals("\u001cxy_flist", Client.command());
    }

    @Test
    public void deleteOneContactThenAll() throws Exception {
        Client.send("<imshow>");
        Client.key(Canvas.KEY_NUM4);  // carol
        for (int k = 0; k < 4; k++) Client.key(DOWN);
        Client.key(FIRE);             // dsel
        assertEquals(1, AppContext.host.chat.contacts.size());
        assertEquals(2, AppContext.host.chat.unreadCount);
        assertEquals(4, Client.top().items.size());
        ChatManager restarted = new ChatManager();
        assertEquals(1, restarted.contacts.size());
        assertEquals("alice", ((ChatContact) restarted.contacts.elementAt(0)).account);

        Client.key(Canvas.KEY_NUM2);  // delete all: asks first
        Client.settle();
        Client.key(SOFT1);            // yes
        Client.settle();
        assertEquals(0, AppContext.host.chat.contacts.size());
        assertEquals("\u5220\u9664\u6210\u529f!", Client.text((RichTextRenderer) Client.top().items.elementAt(0)));
        assertEquals(0, new ChatManager().contacts.size());

        Client.key(FIRE);
        Client.send("<imshow>");
        assertNull(Client.top());
        assertEquals("\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002", Client.message());
        Client.send("<imold(im:103\u001ddan\u001dDan\u001dM)>new");  // saved after the store is gone
        assertEquals(1, new ChatManager().contacts.size());
    }

    // types the text into the open text box and presses OK
    private static void answer(String text) throws Exception {
        TextBox box = (TextBox) AppContext.display.getCurrent();
        box.setString(text);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("OK", Command.OK, 1), box);
        Client.settle();
    }
}
