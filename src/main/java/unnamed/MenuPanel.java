/*
 * MenuPanel draws a list of RichTextRenderer lines, header lines first and then items, and turns
 * key presses into paging, selection, nested submenus and outgoing messages. appendItems fills
 * items and totalHeight. paint lays out the window starting at firstItem and records lastItem and
 * visibleCount, which handleKey and scroll then read, so paging depends on a paint having run
 * first. Kinds 3 and 31 are selectable lists with a highlighted row; other kinds page through
 * text. Results leave through AppContext.showMessage, AppContext.messages and
 * AppContext.groupStack, and the panel usually removes itself from AppContext.host.displayables
 * afterwards. A non-null submenu is painted on top and receives keys first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuPanel implements MenuView
{
    public int x;
    public int top;
    public int bottom;
    public int drawnHeight;
    public int totalHeight;
    public int width;
    /**
     * Rows counted on the last paint; see paint for how it can exceed the rows drawn.
     */
    public int visibleCount;
    /**
     * Leading items that are header lines; selectedIndex is relative to them, so the vector index
     * of the selection is selectedIndex + headerCount.
     */
    public int headerCount;
    public Vector items;
    /**
     * Vector indices of the first and last body rows drawn; paint sets lastItem, key handling
     * moves firstItem.
     */
    public int firstItem;
    public int lastItem;
    public int selectedIndex;
    /**
     * -1 draws the background, -3 a frame, any other value a panel.
     */
    public int mode;
    public MenuPanel submenu;
    public String menuOptions[];
    /**
     * Level character handed to navigateGroup; compared against 'a' to decide whether group
     * navigation applies.
     */
    public char lastKey;
    /**
     * Page size for LEFT/RIGHT in scroll; it only ever grows, to at least the rows visible in the
     * last paint.
     */
    public int scrollStep;
    public int kind;
    public String statusText;
    public boolean textInput;
    public String prefix;
    public String pendingText;
    public String altText;
    /**
     * Entries 1 and 3 are the labels drawn; entries 0 and 2 are the texts submitted by keys -6 and
     * -7.
     */
    public String softKeys[];
    /**
     * Above 0 a box is drawn around the panel; 2 also passes true to drawSoftKeys.
     */
    public byte buttonMode;

    static 
    {
        MultiME.classLoaded("O0000OO");
    }

    /**
     * kind selects behaviour in paint and handleKey; width leaves 20 pixels of the screen range
     * unused.
     */
    public MenuPanel(int i)
    {
        prefix = "";
        kind = i;
        width = AppContext.SCREEN_RANGE_W - 20;
        items = new Vector();
    }

    public final void paint(Graphics g)
    {
        if(mode == -1)
            AppContext.ui.drawBackground(g);
        else
        if(mode == -3)
            AppContext.ui.drawFrame(g, "tou5", x, top - 2, width, bottom - top + 2);
        else
            AppContext.ui.drawPanel(g, x, top - 2, width, bottom - top + 2);
        // Heights accumulate downwards from top, header lines first.
        drawnHeight = 0;
        int i = 0;
        // Header lines are drawn on every paint regardless of firstItem, so they stay pinned above
        // the scrolled rows.
        for(i = 0; i < headerCount; i++)
        {
            RichTextRenderer headerLine = (RichTextRenderer)items.elementAt(i);
            g.setClip(x, top, width, bottom - top);
            headerLine.drawText(g, 0xffffff, x, top + drawnHeight, false);
            drawnHeight += headerLine.lineHeight;
        }

        if(i < firstItem)
            i = firstItem;
        visibleCount = 0;
        // visibleCount is incremented before the bounds checks, so if three rows fit and the
        // fourth does not, it ends at 4.
        while(drawnHeight < bottom - top)
        {
            visibleCount++;
            if(i >= items.size())
                break;
            RichTextRenderer line = (RichTextRenderer)items.elementAt(i);
            // A row that would cross bottom is not drawn partially; the loop stops there.
            if(top + drawnHeight + line.lineHeight > bottom)
                break;
            g.setClip(x, top, width, bottom - top);
            if(i == selectedIndex + headerCount && (kind == 3 || kind == 31))
            {
                g.setColor(0xd8b8a3);
                g.fillRect(x, top + drawnHeight, width, line.lineHeight);
            }
            line.maxLineWidth = width;
            // The final flag is true only for the selected row of a kind 3 list whose text is
            // wider than the panel.
            line.drawText(g, 0, x, top + drawnHeight, i == selectedIndex + headerCount && kind == 3 && line.lineWidth > width);
            drawnHeight += line.lineHeight;
            lastItem = i;
            i++;
        }

        // When the content overflows, one is taken off the counted rows.
        if(totalHeight > bottom - top)
            visibleCount--;
        if(statusText != null)
        {
            // The status bar sits below bottom, one soft-key height tall and full panel width.
            g.setClip(x, bottom, width, AppContext.softKeyHeight);
            g.setColor(0xc46b82);
            g.fillRect(x, bottom, width, AppContext.softKeyHeight);
            g.setColor(0xffffff);
            g.drawString(statusText, AppContext.SCREEN_RANGE_W / 2, bottom, Graphics.HCENTER | Graphics.TOP);
        }
        if(totalHeight > bottom - top && kind != 6)
        {
            // Offsets the arrows by 0 to 3 pixels by frame, the up arrow rising and the down arrow
            // sinking; the up arrow shows only when rows above are hidden, the down arrow only
            // when items follow lastItem.
            int bounce = AppContext.frameCount % 4;
            if(firstItem > headerCount)
                AppContext.ui.drawArrow(g, 64, top - bounce, 2);
            if(lastItem < items.size() - 1)
                AppContext.ui.drawArrow(g, 64, (bottom - 12) + bounce, 3);
        }
        if(buttonMode > 0)
        {
            // The box grows by the status bar height when a status line is shown.
            int boxBottom = bottom + 5;
            if(statusText != null)
                boxBottom += AppContext.softKeyHeight;
            AppContext.ui.drawBox(g, x - 5, top - 7, x + width + 5, boxBottom);
        }
        if(softKeys != null)
            AppContext.ui.drawSoftKeys(g, softKeys[1], softKeys[3], buttonMode == 2);
        // Painted last so the submenu appears over this panel.
        if(submenu != null)
            submenu.paint(g);
    }

    /**
     * Every path returns -1000. A submenu takes keys first: -7 closes it, -6 or FIRE sends prefix,
     * then for kind 3 the selected item's rawText, then the submenu option's rawText as one
     * message, e.g. "p" + "x" + "y" gives "pxy", and closes this panel.
     */
    public final int handleKey(int i)
    {
        int j = AppContext.toGameAction(i);
        if(submenu != null)
            if(i == -7)
                submenu = null;
            else
            if(i == -6 || j == Canvas.FIRE)
            {
                String s = prefix;
                if(kind == 3)
                {
                    RichTextRenderer selectedItem = (RichTextRenderer)items.elementAt(selectedIndex + headerCount);
                    s = s + selectedItem.rawText;
                }
                RichTextRenderer selectedOption = (RichTextRenderer)submenu.items.elementAt(submenu.selectedIndex + submenu.headerCount);
                s = s + selectedOption.rawText;
                AppContext.showMessage(s);
                submenu = null;
                AppContext.host.displayables.removeElement(this);
            } else
            {
                scroll(submenu, j);
            }
        else
        if(kind == 3 || kind == 31)
        {
            // Key -7 steps back a group unless this is text input with lastKey at or below 'a'.
            if(i == -7)
            {
                if(!textInput || textInput && lastKey > 'a')
                {
                    MenuPanel.navigateGroup(this, lastKey);
                    AppContext.host.displayables.removeElement(this);
                }
            } else
            if(i >= Canvas.KEY_NUM1 && i <= Canvas.KEY_NUM9)
                selectItem(i - Canvas.KEY_NUM1);
            else
            if(i == -6 || j == Canvas.FIRE)
                selectItem(selectedIndex);
            else
                scroll(this, j);
        } else
        {
            // Other kinds page text: UP and DOWN move one row, and only while content overflows.
            if(j == Canvas.UP)
            {
                if(totalHeight > bottom - top && firstItem > 0)
                    firstItem--;
            } else
            if(j == Canvas.DOWN)
            {
                if(totalHeight > bottom - top && lastItem < items.size() - 1)
                    firstItem++;
            } else
            if(j == Canvas.LEFT)
            {
                if(firstItem > 0)
                {
                    // walk back from the first visible item until a page of height is filled
                    int k = 0;
                    for(lastItem = firstItem - 1; lastItem >= 0; lastItem--)
                    {
                        k += ((RichTextRenderer)items.elementAt(lastItem)).lineHeight;
                        if(k > bottom - top)
                        {
                            // The new page ends just before the old first item: with rows 10 high,
                            // a 25 pixel page and firstItem 5, k reaches 30 at index 2, so
                            // firstItem becomes 3. lastItem serves as the loop counter here and is
                            // recomputed by the next paint.
                            firstItem = lastItem + 1;
                            return -1000;
                        }
                    }

                    // Everything before the old first item fits on one page.
                    firstItem = 0;
                } else
                if(pendingText != null)
                {
                    AppContext.showMessage(pendingText);
                    pendingText = null;
                    AppContext.host.displayables.removeElement(this);
                    AppContext.host.menuOpen = false;
                }
            } else
            if(j == Canvas.RIGHT)
            {
                // The next page starts after the last row drawn; at the end, altText is sent
                // instead and the panel closes.
                if(lastItem < items.size() - 1)
                    firstItem = lastItem + 1;
                else
                if(altText != null)
                {
                    AppContext.showMessage(altText);
                    pendingText = null;
                    AppContext.host.displayables.removeElement(this);
                    AppContext.host.menuOpen = false;
                }
                if(totalHeight > bottom - top && lastItem < items.size() - 1)
                    firstItem = lastItem + 1;
            } else
            if(softKeys == null && kind == 2)
            {
                if(lastKey > 0)
                    MenuPanel.navigateGroup(this, lastKey);
                AppContext.host.displayables.removeElement(this);
                AppContext.host.menuOpen = false;
            } else
            if(softKeys != null)
                if(softKeys[1] != null && i == -6)
                {
                    if(menuOptions != null)
                        submenu = AppContext.host.openMenu(buildMenuString(), false);
                    else
                        submitText(prefix + softKeys[0]);
                } else
                if(softKeys[3] != null && i == -7)
                    submitText(prefix + softKeys[2]);
        }
        return -1000;
    }

    /**
     * Moves the selection and window of the given panel, this or its submenu, but pendingText,
     * altText and closing always act on this panel.
     */
    private void scroll(MenuPanel menupanel, int i)
    {
        // Rows visible in the last paint of that panel.
        int j = (menupanel.lastItem - menupanel.firstItem) + 1;
        if(menupanel.scrollStep < j)
            menupanel.scrollStep = j;
        if(i == Canvas.UP)
        {
            // UP and DOWN wrap around: with 5 items and 1 header, UP at 0 jumps to 3.
            if(menupanel.selectedIndex > 0)
                menupanel.selectedIndex--;
            else
                menupanel.selectedIndex = menupanel.items.size() - menupanel.headerCount - 1;
        } else
        if(i == Canvas.DOWN)
        {
            if(menupanel.selectedIndex < menupanel.items.size() - menupanel.headerCount - 1)
                menupanel.selectedIndex++;
            else
                menupanel.selectedIndex = 0;
        } else
        if(i == Canvas.LEFT)
        {
            if(menupanel.firstItem > menupanel.headerCount)
            {
                menupanel.firstItem -= menupanel.scrollStep;
                menupanel.lastItem -= menupanel.scrollStep;
                menupanel.selectedIndex -= menupanel.scrollStep;
                // Paging back is clamped so the window never starts inside the header lines and
                // the selection never goes negative.
                if(menupanel.firstItem < menupanel.headerCount)
                    menupanel.firstItem = menupanel.headerCount;
                if(menupanel.selectedIndex < 0)
                    menupanel.selectedIndex = 0;
            } else
            if(pendingText != null)
            {
                AppContext.showMessage(pendingText);
                pendingText = null;
                AppContext.host.displayables.removeElement(this);
            }
        } else
        if(i == Canvas.RIGHT)
        {
            if(menupanel.lastItem < menupanel.items.size() - 1)
            {
                menupanel.firstItem += menupanel.scrollStep;
                menupanel.lastItem += menupanel.scrollStep;
                menupanel.selectedIndex += menupanel.scrollStep;
                // Clamps after a page forward: with 10 items, firstItem 6 and step 5, firstItem
                // becomes 11 and is pulled back by 2 to 9; selectedIndex is likewise held at the
                // last selectable item.
                int k = (menupanel.items.size() - 1 - menupanel.firstItem);
                if(k < 0)
                    menupanel.firstItem += k;
                k = (menupanel.items.size() - 1 - menupanel.headerCount - menupanel.selectedIndex);
                if(k < 0)
                    menupanel.selectedIndex += k;
            } else
            if(altText != null)
            {
                AppContext.showMessage(altText);
                pendingText = null;
                AppContext.host.displayables.removeElement(this);
            }
        }
        // keep the selection inside the visible range
        for(; menupanel.firstItem > menupanel.selectedIndex + menupanel.headerCount; menupanel.firstItem--);
        // firstItem advances by as many rows as the selection lies past lastItem; lastItem itself
        // is left for the next paint.
        for(int l = 0; menupanel.lastItem + l < menupanel.selectedIndex + menupanel.headerCount; l++)
            menupanel.firstItem++;

    }

    private void selectItem(int i)
    {
        // Out-of-range indices, such as number keys beyond the list, are ignored.
        if(i < 0 || i + headerCount >= items.size())
            return;
        selectedIndex = i;
        RichTextRenderer item = (RichTextRenderer)items.elementAt(selectedIndex + headerCount);
        int j;
        // A '\030' marker after position 0 of formattedText makes the item open options instead of
        // sending text.
        if((j = item.formattedText.indexOf('\030')) > 0)
        {
            // Without menuOptions the item's own menu is queued by addMenuLink and the panel
            // closes.
            if(menuOptions == null)
            {
                addMenuLink(item, j);
                AppContext.host.displayables.removeElement(this);
                return;
            }
            StringBuffer stringbuffer = new StringBuffer("<menu(s)(nonum)>");
            char c;
            // 'z' after the marker lists every option.
            if((c = item.formattedText.charAt(j + 1)) == 'z')
            {
                for(int l = 0; l < menuOptions.length; l++)
                {
                    stringbuffer.append('|');
                    stringbuffer.append(menuOptions[l]);
                }

            } else
            {
                for(int i1 = j + 1; i1 < item.formattedText.length(); i1++)
                {
                    // each character is a base-36 index into menuOptions
                    char c1;
                    if((c1 = item.formattedText.charAt(i1)) >= 'a')
                        c1 = (char)(c1 - 'a' + 10);
                    else
                        c1 = (char)(c1 - '0');
                    // Characters outside 0-9 and a-z fall outside 0..35 and are skipped; "02b"
                    // picks options 0, 2 and 11.
                    if(c1 >= 0 && c1 < 36)
                    {
                        stringbuffer.append('|');
                        stringbuffer.append(menuOptions[c1]);
                    }
                }

            }
            submenu = AppContext.host.openMenu(stringbuffer.toString(), false);
            return;
        }
        // In text input, rawText starting with '1' opens an input box titled with the rest, up to
        // 600 characters; rawText starting with char 28 is sent unchanged. Any other item leaves
        // the panel open and sends nothing.
        if(textInput)
        {
            if(item.rawText.charAt(0) == '1')
            {
                AppContext.inputTitle = item.rawText.substring(1);
                AppContext.inputPrefix = prefix;
                AppContext.inputMaxLength = 600;
                AppContext.openInput();
                AppContext.host.displayables.removeElement(this);
                return;
            }
            if(item.rawText.charAt(0) == 28)
            {
                AppContext.showMessage(item.rawText);
                AppContext.host.displayables.removeElement(this);
                return;
            }
        } else
        {
            // Outside text input the prefixed text is sent when not empty, and the panel always
            // closes.
            String text = prefix + item.rawText;
            if(text.length() > 0)
                AppContext.showMessage(text);
            AppContext.host.displayables.removeElement(this);
            return;
        }
    }

    /**
     * Builds the same option menu string as the 'z' case of selectItem, one '|' per entry.
     */
    private String buildMenuString()
    {
        StringBuffer stringbuffer = new StringBuffer("<menu(s)(nonum)>");
        for(int i = 0; i < menuOptions.length; i++)
        {
            stringbuffer.append('|');
            stringbuffer.append(menuOptions[i]);
        }

        return stringbuffer.toString();
    }

    private void submitText(String s)
    {
        // The single ESC character means step back a group rather than send text.
        if(s.equals("\033"))
            MenuPanel.navigateGroup(this, lastKey);
        else
        if(s.length() > 0)
            AppContext.showMessage(s);
        // Kinds 2 and 4 also clear menuOpen; the panel always removes itself.
        if(kind == 2 || kind == 4)
            AppContext.host.menuOpen = false;
        AppContext.host.displayables.removeElement(this);
    }

    /**
     * Pops groupStack until it finds an entry with no "(g:" tag or with a level below c; entries
     * with higher or equal levels are discarded.
     */
    public static void navigateGroup(MenuPanel menupanel, char c)
    {
        String s = null;
        // pop groups until one without a "(g:" tag or with a level below c is found
        while(!AppContext.groupStack.empty()) 
        {
            s = (String)AppContext.groupStack.pop();
            int i;
            if((i = s.indexOf("(g:")) < 0)
                break;
            char c1;
            if((c1 = s.charAt(i + 3)) < c)
                break;
            s = null;
        }
        if(s != null)
        {
            // The found entry is queued again and pushed back so it stays the current group.
            AppContext.messages.addElement(s);
            AppContext.groupStack.push(s);
            // For levels 'c', 'e' and so on up to 'w', a "?" is also sent, prefixed when a
            // non-text-input panel is given.
            if(c > 'a' && c < 'y' && (c - 'a') % 2 == 0)
                if(menupanel == null)
                    AppContext.showMessage("?");
                else
                if(!menupanel.textInput)
                    AppContext.showMessage(menupanel.prefix + "?");
        } else
        {
            // With no group left, "?" is sent and inputLocked is cleared.
            if(menupanel != null)
                AppContext.showMessage(menupanel.prefix + "?");
            else
                AppContext.showMessage("?");
            AppContext.inputLocked = false;
        }
    }

    private void addMenuLink(RichTextRenderer item, int i)
    {
        // 's' after the marker queues a select message built from the next character, the prefix
        // and rawText instead of a menu.
        if(item.formattedText.charAt(i + 1) == 's')
        {
            String s2 = "<r>select" + item.formattedText.charAt(i + 2) + " ";
            if(prefix != null)
                s2 += prefix;
            s2 += item.rawText;
            AppContext.messages.addElement(s2);
            return;
        }
        StringBuffer stringbuffer = new StringBuffer("<menu");
        // The group level is lastKey + 1, the tag navigateGroup later compares against.
        if(lastKey >= 'a')
        {
            stringbuffer.append("(g:");
            stringbuffer.append((char)(lastKey + 1));
            stringbuffer.append(")");
        }
        stringbuffer.append(">");
        // The title runs from after the first '.' to the marker, or from the start when there is
        // no '.'.
        stringbuffer.append(item.formattedText.substring(item.formattedText.indexOf(".") + 1, i));
        // Action characters run from the marker to the first ';' or to the end of the text.
        int j = item.formattedText.indexOf(";", i + 1);
        if(j < 0)
            j = item.formattedText.length();
        for(int l = i + 1; l < j; l++)
        {
            char c;
            if((c = item.formattedText.charAt(l)) >= 'a' && c <= 'r')
            {
                String s3;
                // 'a'..'r' index actionLabels 0..17. A missing entry stops the method with nothing
                // queued.
                if((s3 = AppContext.actionLabels[c - 'a']) == null)
                    return;
                stringbuffer.append("|[");
                if(prefix != null)
                    stringbuffer.append(prefix);
                stringbuffer.append(item.rawText);
                stringbuffer.append(" ");
                stringbuffer.append(c);
                stringbuffer.append("]");
                stringbuffer.append(s3);
            }
        }

        // Each token after the ';' is read as one character, a code up to ']' and a label after
        // it, giving another "|[prefix rawText code]label" entry.
        AppContext.tokenizer.begin(item.formattedText, j + 1, ";[");
        String s;
        while((s = AppContext.tokenizer.nextToken()) != null)
        {
            int i1 = s.indexOf("]");
            stringbuffer.append("|[");
            if(prefix != null)
                stringbuffer.append(prefix);
            stringbuffer.append(item.rawText);
            stringbuffer.append(" ");
            stringbuffer.append(s.substring(1, i1));
            stringbuffer.append("]");
            stringbuffer.append(s.substring(i1 + 1));
        }
        AppContext.messages.addElement(stringbuffer.toString());
    }

    public final byte layout(Vector vector)
    {
        // Always returns 0 and leaves the vector untouched.
        return 0;
    }

    /**
     * Lays textString out line by line, each call resuming at the offset layoutText returned; the
     * colour in effect at a line's end is passed into the next, so colours carry across lines.
     * totalHeight grows by every line, while the return value covers only this call; an empty
     * string adds nothing and returns 0.
     */
    public final int appendItems(String textString, char c, int j)
    {
        int k = 0;
        int l = 0;
        int i1 = c;
        RichTextRenderer richtext = null;
        for(; l < textString.length(); totalHeight+=richtext.lineHeight)
        {
            l = (richtext = new RichTextRenderer()).layoutText(textString, l, j, c, (char)i1);
            c = RichTextRenderer.currentColorChar;
            k += richtext.lineHeight;

            items.addElement(richtext);
        }

        return k;
    }

    /**
     * Repeats the load report made by the static initialiser.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("O0000OO");
    }

    public static void staticSuperCleaningRoutine()
    {

    }
}
