/*
 * Keeps private chat contacts and their message rows, saved one record per contact in the record
 * store "imkop", and drives the chat list and message windows from command strings. handleCommand
 * dispatches on the command prefix. Incoming messages go through parseIncomingMessage, then
 * addOrUpdateContact, then sortAndTrim, then saveContacts. The state field tracks the open view: 0
 * is none, 1 is the contact list, 2 is one contact's messages and 3 is waiting for reply input. A
 * "look" action must run first, so that buildMessageMenu sets replyContact before a "<im … say"
 * reply appends a row to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.MultiME;

/**
 * layout, paint and handleKey do nothing. All chat behaviour is reached through handleCommand.
 */
public final class ChatManager implements MenuView {
    static { MultiME.classLoaded("OO000"); }

    /**
     * Contact whose messages are open. buildMessageMenu sets it and buildContactMenu clears it.
     * Typed replies are appended to its rows.
     */
    public ChatContact replyContact;
    /**
     * 0 none, 1 contact list shown, 2 viewing one contact, 3 reply input open.
     */
    public byte state = 0;
    /**
     * Total unread messages over all contacts. addOrUpdateContact raises it, viewing or deleting a
     * contact lowers it, and buildContactMenu recomputes it from scratch.
     */
    public int unreadCount;
    public Vector contacts;

    /**
     * Menu panel for the contact list, opened by openNextChat.
     */
    private MenuPanel privateSession;
    /**
     * Message panel for one contact. openNextChat drops it.
     */
    private MenuPanel activeSession;

    /**
     * Each sent reply decrements this and uses the result as the row's time key. Starting from 0
     * the keys run -1, -2, …, below the lowest time loaded or seen.
     */
    public long minRecordTime;
    public long maxRecordTime;

    /**
     * contacts is a non-null Vector from here on, even when the store cannot be read.
     */
    public ChatManager() {
        // 构造函数加载数据
        this.loadContacts();
    }

    public byte handleCommand(String cmd) {
        // imageState is 2 while the list opens and is put back to 0 when there is nothing to show.
        if(cmd.startsWith("<imshow")) {
            // 显示私聊列表
            AppContext.host.imageState = 2;
            if(!this.openNextChat()) {
                AppContext.host.imageState = 0;
            }
            AppContext.imageIndex = -1;
            return 1; // 返回成功

        } else if(cmd.startsWith("<imold")) {
            // 收到的私聊消息 `(im:时间\x1d帐号\x1d昵称\x1d标志)...>内容`
            return this.parseIncomingMessage(cmd, false);

        } else if (cmd.startsWith("<imAcc ")) {
            // 菜单链接通用模式 `<imAcc 帐号 函数>`
            int index = cmd.indexOf(" ", 7);
            // The account runs from offset 7 to the next space, and the action word follows that
            // space. For "<imAcc abc look>" index is 10 and the account is "abc". With no second
            // space the chat view is closed.
            if(index < 0) {
                this.state = 0;
                AppContext.host.imageState = 0;
                return 1;
            } else if(cmd.startsWith("look", index + 1)) {
                // 查看聊天消息

                // 创建消息窗口
                this.activeSession = new MenuPanel(7);
                this.activeSession.mode = -1;

                // In state 2, parseIncomingMessage shows new messages from this account straight
                // in activeSession, stored as read.
                this.state = 2;

                // 创建弹出菜单
                String menu = this.buildMessageMenu(cmd.substring(7, index));

                // buildMessageMenu marks the contact's rows read and sets replyContact before the
                // card is shown.
                MultiME.out.println("dictate " + menu); // 弹出窗口
                AppContext.host.showText(this.activeSession, menu, true);

            } else if(cmd.startsWith("info", index + 1)) {
                // 交友信息
                AppContext.sendCommand("~\u0016xx" + cmd.substring(1));

            } else if(cmd.startsWith("photo", index + 1)) {
                // 交友相册
                AppContext.sendCommand("~\u0016xx" + cmd.substring(1));

            } else if(cmd.startsWith("fnd", index + 1)) {
                // 加为好友
                AppContext.sendCommand("~\u0016xx" + cmd.substring(1));

            } else if(cmd.startsWith("dsel", index + 1)) {
                // 删除消息
                String account = cmd.substring(7, cmd.lastIndexOf(32));
                // The account ends at the last space, so "<imAcc abc dsel>" gives "abc". Only the
                // first match is removed, and reopening the list shows the warning once none are
                // left.
                for(int pos = 0; pos < this.contacts.size(); pos++) {
                    ChatContact contact = (ChatContact) this.contacts.elementAt(pos);
                    if(account.equals(contact.account)) {
                        this.unreadCount -= contact.unreadCount;
                        deleteRecord(contact);
                        this.contacts.removeElement(contact);
                        this.openNextChat();
                        break;
                    }
                }
            } else if(cmd.startsWith("dall", index + 1)) {
                // 全部删除
                AppContext.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");

            } else if(cmd.startsWith("flist", index + 1)) {
                // 好友列表
                this.state = 0;
                AppContext.sendCommand("\u001cxy_flist");
            }
            // Every "<imAcc " command counts as handled, including unknown actions.
            return 1;
            
        } else if(cmd.startsWith("<imSure")) {
            // 确认删除全部
            if(cmd.charAt(7) == '1') {
                // charAt(7) is the character right after "<imSure". Only '1' deletes the whole
                // store; any other answer goes back to the list.
                deleteRecord(null);
                this.contacts.removeAllElements();
                AppContext.host.imageState = 0;
                this.state = 0;
                this.unreadCount = 0;
                AppContext.messages.addElement("<pmg>删除成功!");
            } else {
                this.openNextChat();
            }
            return 1;
            
        } else if(cmd.startsWith("<imMsg ")) {
            // 回复消息
            if(cmd.charAt(cmd.length() - 1) == '0') {
                // 返回|取消
                this.openNextChat();

            } else {
                // 回复
                String account = cmd.substring(7, cmd.length() - 1);
                // The account lies between "<imMsg " and the final button digit. For "<imMsg abc1"
                // it is "abc". The input dialog sends "<im abc say text" back here.
                String dialog = "<input(@)(64)(x:\u001b<im "+ account +" say )>你要说什么？(空输入返回)";
                AppContext.messages.addElement(dialog);
                // State 3 holds until the input returns through the "<im " branch.
                this.state = 3;
            }
            return 1;
            
        } else if(cmd.startsWith("<im ")) {
            // 输入完消息
            int index = cmd.indexOf(" say ");
            // index < length - 5 means some text follows " say ". Empty input only puts the
            // message panel back if it is not already displayed.
            if(index > 0) {
                if(index < cmd.length() - 5) {
                    // 回复消息
                    AppContext.sendCommand("\u0016xx" + cmd.substring(1));

                    // A fresh negative key per reply keeps replies from matching each other as
                    // duplicates by time.
                    this.minRecordTime--;

                    // 添加到聊天记录选项
                    String[] row = new String[3];
                    row[0] = "" + this.minRecordTime;
                    row[1] = "你回复道："+ cmd.substring(index + 5);
                    // Own replies are stored as read, so they never add to unreadCount.
                    row[2] = "0"; // 0已读 1未读
                    this.replyContact.rows.addElement(row);
                    // The whole store is rewritten, which also persists this new row.
                    this.saveContacts();

                    // 显示消息
                    AppContext.host.showText(this.activeSession, "<qmsg>"+ row[1], true);

                } else if(this.activeSession == null) {
                    return 1;
                } else if(!AppContext.host.displayables.contains(this.activeSession)) {
                    AppContext.host.displayables.addElement(this.activeSession);
                }
                this.state = 2;
            }
            return 1;
        }
        // 0 tells the caller the command is not a chat command.
        return 0;
    }

    public byte layout(Vector items) {
        return 0;
    }

    public void paint(Graphics g) {

    }
    
    public int handleKey(int i) {
        return 0;
    }

    // 刷新并显示私聊列表
    public boolean openNextChat() {
        // Returns true when the contact list was opened and false when there are no contacts.
        String dialog;
        
        if(this.activeSession != null) {
            AppContext.host.displayables.removeElement(this.activeSession);
            this.activeSession = null;
        }

        // This clears every displayable, not only the chat panels.
        AppContext.host.displayables.removeAllElements();
        dialog = this.buildContactMenu();
        if(dialog != null) {
            this.state = 1;
            if(this.privateSession != null) {
                AppContext.host.displayables.removeElement(this.privateSession);
            }

            // The panel gets a 5-pixel margin. On a 240-wide screen that gives x 5 and width 230,
            // with the bottom edge 25 pixels above the screen range.
            this.privateSession = AppContext.host.openMenu(dialog, true);
            this.privateSession.x = 5;
            this.privateSession.top = 5;
            this.privateSession.width = AppContext.SCREEN_RANGE_W - 10;
            this.privateSession.bottom = AppContext.SCREEN_RANGE_H - 25;
            this.privateSession.buttonMode = 2;
            return true;
        } else {
            // With no contacts, a warning message is queued and every view is closed.
            this.state = 0;
            // 没有私聊记录
            AppContext.messages.addElement("<smg>{warn}目前没有私聊消息。");
            
            AppContext.host.displayables.removeAllElements();
            AppContext.host.imageState = 0;
            return false;
        }
    }

    // 关闭全部窗口
    public void clearSessions() {
        // The panels are taken off screen, but both fields keep their references.
        if(this.privateSession != null) {
            AppContext.host.displayables.removeElement(this.privateSession);
        }
        if(this.activeSession != null) {
            AppContext.host.displayables.removeElement(this.activeSession);
        }
        this.state = 0;
    }

    // 解析消息
    public byte parseIncomingMessage(String msg, boolean markRead) {

        String[] item = new String[7];
        
        // 分析消息体, 获取记录
        int temp = msg.indexOf("(im:");
        int sub = msg.indexOf("\u001d", temp);
        item[1] = msg.substring(temp + 4, sub);
        
        temp = sub + 1;
        sub = msg.indexOf("\u001d", temp);
        item[2] = msg.substring(temp, sub);
        
        temp = sub + 1;
        sub = msg.indexOf("\u001d", temp);
        item[3] = msg.substring(temp, sub);
        
        temp = sub + 1;
        sub = msg.indexOf(")", temp);
        item[4] = msg.substring(temp, sub);
        
        temp = sub + 1;
        temp = msg.indexOf(">",temp);
        item[5] = msg.substring(temp + 1);

        // 正在查看该联系人时直接显示, 否则标记未读
        boolean unread;
        // The flag is true only when this contact's messages are open. Such a message is then
        // stored read ("0") and shown at once; otherwise it is stored unread ("1").
        unread = this.state == 2 && item[2].equals(this.replyContact.account);
        item[6] = unread ? "0" : "1";
        // markRead forces the message to be stored as read and not shown.
        if(markRead) {
            // markRead also suppresses showing the message.
            unread = false;
            item[6] = "0"; // 已读消息
        }

        // 添加到聊天记录中
        this.addOrUpdateContact(item);

        // 对联系人列表排序
        sortAndTrim(this.contacts);

        // 保存到RMS中
        this.saveContacts();

        // In state 1 the list is rebuilt, which refreshes the counts and the order.
        if(this.state == 1) {
            // 刷新当前窗口
            this.openNextChat();
        } else if(unread) {
            AppContext.host.showText(this.activeSession, "<qmsg>"+ item[5], true);
        }
        return 1;
    }

    // 构建私聊列表菜单
    private String buildContactMenu() {
        // null makes openNextChat show the "no messages" warning instead of a list.
        if(this.contacts.size() == 0) {
            return null;
        }

        // The total is rebuilt from each contact's unread count on every call. replyContact is
        // cleared until the next "look".
        this.replyContact = null;
        // Recomputed from each contact in the loop below.
        this.unreadCount = 0;

        // 创建主菜单结构
        StringBuffer buf = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录");
        buf.append("|[ flist]好友列表");
        buf.append("|[ dall]全部删除");

        ChatContact chat = null;
        
        for(int i = 0; i < this.contacts.size(); i++) {

            chat = (ChatContact) this.contacts.elementAt(i);
            // Contacts that were just viewed have 0 here, so the total leaves them out.
            this.unreadCount += chat.unreadCount;

            // The account is the item key for each contact row.
            buf.append("|[").append(chat.account).append("]");

            // 如果这条聊天记录未读 | 已读
            if(chat.unreadCount > 0) {
                // Contacts with unread messages get the {nb} tag, the rest get {b}.
                buf.append("{nb} ");
            } else {
                buf.append("{b} ");
            }

            // 信息
            buf.append(chat.nickname).append("[").append(chat.flag).append("](").append( chat.rows.size()).append(")").append("\u0018z");
        }
        
        MultiME.out.println(buf.toString());
        return buf.toString();
    }

    // 构建查看消息的卡片
    private String buildMessageMenu(String item) {
        // The buttons add "1" or "0" after the account, which the "<imMsg " branch tests as the
        // last character.
        StringBuffer msg = new StringBuffer("<qmsg(x:\u001b<imMsg "+ item +")(c:[1]回复|[0]返回)>");
        ChatContact contact = null;
        String[] messageArr = null;
        int i = 0; 
        for(i = 0; i < this.contacts.size(); i++) {
            contact = (ChatContact) this.contacts.elementAt(i);
            if(item.equals(contact.account)) break;
        }
        // If the account is not found, the card has no rows and replyContact is left as it was.
        if(i >= this.contacts.size()) return msg.toString();
        
        this.unreadCount -= contact.unreadCount; // 从未读总数中去掉本联系人的未读数

        for(i = 0; i < contact.rows.size(); i++) {
            messageArr = (String[]) contact.rows.elementAt(i);
            msg.append(messageArr[1]).append("\u001a");
            if("1".equals(messageArr[2])) {
                messageArr[2] = "0"; // 标记为已读
            }
        }

        // 清零该联系人的未读数并保存
        if(contact.unreadCount > 0) {
            // The store is saved only when the count was above zero. Row flags changed in the loop
            // are written then or on the next save.
            contact.unreadCount = 0;
            this.saveContacts();
        }

        this.replyContact = contact; // 回复字段
        return msg.toString();
    }

    /**
     * Returns the updated or new contact, or null when this account already has a row with the
     * same time string.
     */
    private ChatContact addOrUpdateContact(String[] chat) {
        if (this.contacts == null) {
            this.contacts = new Vector();
        }

        boolean exists = false; // 联系人是否存在(account)
        boolean equals = false; // 消息时间是否已存在
        long time = 0;
        String[] messageArr = null;
        ChatContact contact = null;

        // 先解析发送日期
        time = Long.parseLong(chat[1]);
        // A time that is not a number makes parseLong throw before any change is made.
        if(time > this.maxRecordTime) this.maxRecordTime = time; // 消息最大时间
        // Only negative times can lower the minimum, so positive times leave it unchanged.
        if(time < 0 && this.minRecordTime > time) this.minRecordTime = time; // 消息最小时间
        
        // Only the first contact with a matching account is updated, and its new row goes after
        // the existing ones.
        for(int i = 0; i < this.contacts.size(); i++) {
            exists = false;
            equals = false;
            contact = (ChatContact) this.contacts.elementAt(i);
            
            if(chat[2].equals(contact.account)) {
                exists = true;
                for(int x = 0; x < contact.rows.size(); x++) {
                    messageArr = (String[]) contact.rows.elementAt(x);
                    // Duplicates are matched by the exact time string, so "100" and "0100" count
                    // as different.
                    if(chat[1].equals(messageArr[0])) {
                        equals = true;
                        break;
                    }
                }
            }
            
            if(exists) {
                if(equals) {
                    // 重复消息, 忽略
                    return null;
                }
                
                messageArr = new String[3];
                messageArr[0] = chat[1]; // date
                messageArr[1] = chat[5]; // content
                messageArr[2] = chat[6]; // read
                contact.rows.addElement(messageArr);
                
                if("1".equals(chat[6])) {
                    // 未读数+1
                    contact.unreadCount++;
                    this.unreadCount++;
                }
                return contact;
            }
        }
        
        // A new contact is added at the end; sortAndTrim sets its place afterwards.
        contact = new ChatContact();
        contact.account = chat[2]; // account
        contact.rows = new Vector();
        contact.nickname = chat[3]; // nickname
        contact.flag = chat[4]; // flag
        
        // 主信息
        messageArr = new String[3];
        messageArr[0] = chat[1]; // date
        messageArr[1] = chat[5]; // content
        messageArr[2] = chat[6]; // read
        contact.rows.addElement(messageArr);
    
        this.contacts.addElement(contact);
        if("1".equals(chat[6])) {
            contact.unreadCount = 1;
            this.unreadCount++;
        }
        return contact;
    }

    private void loadContacts() {
        RecordStore db = null;
        RecordEnumeration en = null;

        // The list is reset first, so a failed open still leaves an empty list.
        this.contacts = new Vector();
        int record = 0;
        ChatContact contact = null;
        
        try {
            db = MultiME.openRecordStore("imkop", true, "OO000");
            en = db.enumerateRecords(null, null, false);
            while(en.hasNextElement()) {
                record = en.nextRecordId();
                byte[] data = db.getRecord(record);
                contact = new ChatContact();
                contact.parseData(data, record);
                // Both bounds are widened from each record's own minTime and maxTime.
                if(this.maxRecordTime < contact.maxTime) {
                    this.maxRecordTime = contact.maxTime;
                }
                if(this.minRecordTime > contact.minTime) {
                    this.minRecordTime = contact.minTime;
                }
                this.contacts.addElement(contact);
            }
        } catch(Exception exception) {
            // On failure, the contacts read so far stay in the list.
            exception.printStackTrace();
        } finally {
            if(db != null) {
                try {
                    db.closeRecordStore();
                } catch(Exception exception) {
                }
            }
            if(en != null) {
                try {
                    en.destroy();
                } catch(Exception exception) {}
            }
        }
    }

    /**
     * Rewrites the whole store, so record ids change. Each new id goes into contact.recordId, and
     * loaded is set, for deleteRecord. On failure it returns false, and records added before the
     * failure remain.
     */
    private boolean saveContacts() {
        RecordStore MyDb = null;
        try {
            try {
                MultiME.deleteRecordStore("imkop", "OO000");
            } catch(RecordStoreNotFoundException notFound) {
                // none yet, or gone after 全部删除: the store is made anew below
            }
            MyDb = MultiME.openRecordStore("imkop", true, "OO000");
            int i = 0;
            byte[] recordByte = null;
            ChatContact contact = null;
            
            // Records are added in list order, so the store follows the sorted contact order.
            for(i = 0; i < this.contacts.size(); i++) {
                contact = (ChatContact) this.contacts.elementAt(i);
                recordByte = contact.toBytes();
                contact.recordId = MyDb.addRecord(recordByte, 0, recordByte.length);
                contact.loaded = true;
            }
            return true;
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            if(MyDb != null) {
                try {
                    MyDb.closeRecordStore();
                } catch(Exception exception) {
                }
            }
        }
        return false;
    }

    /**
     * A null contact deletes the store. A contact that is neither loaded from the store nor saved
     * to it is left alone and true is still returned.
     */
    public static boolean deleteRecord(ChatContact contact) {
        RecordStore db = null;
        try {
            if(contact == null) {
                MultiME.deleteRecordStore("imkop", "OO000");
                
            } else if(contact.loaded) {
                // The store is opened with create set, so a missing store is created empty before
                // the delete is tried.
                db = MultiME.openRecordStore("imkop", true, "OO000");
                db.deleteRecord(contact.recordId);
            }
            return true;
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            if(db != null) {
                try {
                    db.closeRecordStore();
                } catch(Exception exception) {
                }
            }
        }
        return false;
    }

    // 对数组进行排序
    private static void sortAndTrim(
            Vector value) {
        // Selection sort by ascending maxTime.
        for(int i = 0; i < value.size(); i++) {
            // Selection sort puts the newest contact last. maxTimes [30,10,20] become [10,30,20]
            // after pass 0 and [10,20,30] after pass 1.
            int index = i;
            ChatContact c = (ChatContact) value.elementAt(i);
            for(int x = i + 1; x < value.size(); x++) {
                ChatContact c2 = (ChatContact) value.elementAt(x);
                if (c2.maxTime < c.maxTime) {
                    index = x;
                    c = c2;
                    
                }
            }
            // Swapping the smallest into slot i keeps the loop at O(n²) compares with at most one
            // swap per pass.
            if(index != i) {
                ChatContact first = (ChatContact)value.elementAt(i);
                value.setElementAt(c, i);
                value.setElementAt(first, index);
            }
        }
        
        // 只保留最近的22个联系人
        while(value.size() > 22) {
            // Keeps 22 contacts, dropping those with the lowest maxTime. With 25 contacts the
            // first 3 go.
            value.removeElementAt(0);
        }
    }

    /**
     * Reports the class as loaded under the same tag its static initializer uses.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OO000");
    }
    /**
     * Does nothing.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
