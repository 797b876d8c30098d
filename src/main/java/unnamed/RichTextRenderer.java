package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RichTextRenderer {
    public int lineWidth;
    public int lineHeight;
    public String rawText;
    public String formattedText;
    public int scrollX;
    public static char currentColorChar = 0x00;
    public static int[] colorPalette;
    public int anchorX = -1000;
    public int anchorY = -1000;
    public int blinkFrame;
    public int maxLineWidth;

    static {
        MultiME.classLoaded("OO0O0O");
        colorPalette = new int[]{10223616, 16711704, 16743936, 243971, 3199231, 9896050, 16711860, 160, 0, 16777215};
    }

    private static int colorFromDigit(int digit) {
        if (digit >= '0' && digit <= '9') {
            return colorPalette[digit - '0'];
        }
        return 0;
    }

    // Lays out one line of markup starting at pos into tab-separated tokens; returns where the next line starts.
    public final int layoutText(String text, int pos, int maxWidth, char startColor, char altColor) {
        StringBuffer buf = new StringBuffer(text.length() - pos + 1);
        buf.append('\u001b');
        buf.append(startColor);
        buf.append('\t');
        int i = pos;
        this.blinkFrame = 0;
        this.scrollX = 0;
        this.lineWidth = 0;
        this.formattedText = "";
        this.lineHeight = AppContext.FONT_HEIGHT + 2;
        currentColorChar = startColor;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u001b') {
                i++;
                if (i >= text.length()) {
                    continue;
                }
                buf.append('\t');
                buf.append('\u001b');
                char colorCh = text.charAt(i);
                if (colorCh == 'a') {
                    colorCh = altColor;
                }
                buf.append(colorCh);
                buf.append('\t');
                currentColorChar = colorCh;
                continue;
            }
            if (ch != '{') {
                if (ch == '\u0018') {
                    buf.append('\t');
                    buf.append(text.substring(i));
                    ++i;
                    break;
                }
                if (ch == '\u0014') {
                    buf.append('\t');
                    buf.append('\u0014');
                    continue;
                }
                if (ch == '\u0016') {
                    buf.append('\t');
                    buf.append('\u0016');
                    continue;
                }
                if (ch == '\u001a') {
                    ++i;
                    break;
                }
                int charW = AppContext.font.charWidth(ch);
                if (this.lineWidth + charW > maxWidth) break;
                this.lineWidth += charW;
                buf.append(ch);
                continue;
            }
            int brace = text.indexOf('}', i);
            if (brace <= i) {
                i = text.length();
                continue;
            }
            if (brace <= i + 1) {
                i = brace;
                continue;
            }
            String key = text.substring(i + 1, brace);
            String entry = null;
            int entryW = 16;
            int entryH = 16;
            if (key.startsWith("`")) {
                String photoName = key.substring(1);
                Image photo = (Image)AppContext.imageCache.get(photoName);
                entry = "\u0003" + photoName;
                if (photo != null) {
                    entryW = photo.getWidth();
                    entryH = photo.getHeight();
                }
            } else if (key.startsWith(".")) {
                String spriteRaw = key.substring(1);
                entryW = 24;
                entryH = 24;
                entry = "\u0004" + spriteRaw;
                AnimatedImage pensprite = NpcMenu.getAnimation(spriteRaw);
                if (pensprite != null) {
                    entryW = pensprite.width;
                }
            } else if (!key.startsWith("@")) {
                int j;
                for(j = 0; j < AppContext.largeIconNames.length; ++j) {
                    if (key.equals(AppContext.largeIconNames[j])) {
                        entry = "\u0001" + j;
                        break;
                    }
                }
                if (j >= AppContext.largeIconNames.length) {
                    for(j = 0; j < AppContext.smallIconNames.length; ++j) {
                        if (key.equals(AppContext.smallIconNames[j])) {
                            entryW = 10;
                            entryH = 10;
                            entry = "\u0002" + j;
                            break;
                        }
                    }
                }
            }

            if (entry != null) {
                if (this.lineWidth + entryW >= maxWidth && this.lineWidth != 0) break;
                buf.append('\t');
                buf.append(entry);
                buf.append('\t');
                this.lineWidth += entryW;
                if (this.lineHeight < entryH) {
                    this.lineHeight = entryH;
                }
            }
            i = brace;
        }
        buf.append('\t');
        this.formattedText = buf.toString();
        return i;
    }

    public final void drawText(Graphics g, int baseColor, int x, int y, boolean scrolling) {
        if (this.maxLineWidth == 0) {
            this.maxLineWidth = this.lineWidth;
        }

        int xStart = x;
        int drawX = x + this.scrollX;
        int color = baseColor;
        int pos = 0;

        int tab;
        while((tab = this.formattedText.indexOf('\t', pos)) >= pos) {
            if (tab > pos) {
                String token;
                char tokenType = (token = this.formattedText.substring(pos, tab)).charAt(0);

                Image img;
                int h;
                int icon;
                if (tokenType == 27) {
                    color = colorFromDigit(token.charAt(1));
                } else if (tokenType == 3) {
                    if (AppContext.imageCache != null) {
                        if ((img = (Image)AppContext.imageCache.get(token.substring(1))) != null) {
                            g.setClip(drawX, y, this.lineWidth, this.lineHeight);
                            h = img.getHeight();
                            g.drawImage(img, drawX, y + (this.lineHeight - h) / 2, Graphics.TOP | Graphics.LEFT);
                            drawX += img.getWidth();
                        } else {
                            AppContext.messages.addElement("<smg>\u56e0\u4e3a\u7f51\u7edc\u539f\u56e0\uff0c\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u7167\u7247\u3002");
                        }
                    }
                } else if (tokenType == 1) {
                    icon = Integer.parseInt(token.substring(1));
                    AppContext.ui.drawLargeIcon(g, drawX, y + (this.lineHeight - 16) / 2, icon);
                    drawX += 16;
                } else if (tokenType == 2) {
                    icon = Integer.parseInt(token.substring(1));
                    AppContext.ui.drawSmallIcon(g, drawX, y + (this.lineHeight - 10) / 2, icon);
                    drawX += 10;
                } else if (tokenType == 4) {
                    String spriteName = token.substring(1);
                    AppContext.drawSprite(g, drawX, y, spriteName);
                    drawX += 24;
                } else {
                    if (tokenType == 20) {
                        if (token.charAt(2) != 'z') {
                            g.setColor(colorFromDigit(token.charAt(2)));
                            g.drawString(token.substring(6), drawX, y - 1, Graphics.TOP | Graphics.LEFT);
                        }
                        if (token.charAt(3) != 'z') {
                            g.setColor(colorFromDigit(token.charAt(3)));
                            g.drawString(token.substring(6), drawX, y + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        if (token.charAt(4) != 'z') {
                            g.setColor(colorFromDigit(token.charAt(4)));
                            g.drawString(token.substring(6), drawX - 1, y, Graphics.TOP | Graphics.LEFT);
                        }
                        if (token.charAt(5) != 'z') {
                            g.setColor(colorFromDigit(token.charAt(5)));
                            g.drawString(token.substring(6), drawX + 1, y, Graphics.TOP | Graphics.LEFT);
                        }
                        color = colorFromDigit(token.charAt(1));
                        g.setColor(color);
                        g.drawString(token.substring(6), drawX, y, Graphics.TOP | Graphics.LEFT);
                        drawX += AppContext.font.stringWidth(token.substring(6));
                    } else if (tokenType == 22) {
                        if (AppContext.frameCount % 10 < 5) {
                            color = colorFromDigit(token.charAt(1));
                            g.setColor(color);
                            g.setClip(drawX, y, this.lineWidth, 128);
                            g.drawString(token.substring(3), drawX, y + (this.lineHeight - AppContext.FONT_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT);
                            drawX += AppContext.font.stringWidth(token.substring(3));
                        } else {
                            color = colorFromDigit(token.charAt(2));
                            g.setColor(color);
                            g.setClip(drawX, y, this.lineWidth, 128);
                            g.drawString(token.substring(3), drawX, y + (this.lineHeight - AppContext.FONT_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT);
                            drawX += AppContext.font.stringWidth(token.substring(3));
                        }
                    } else {
                        if (tokenType == 24) {
                            break;
                        }

                        g.setClip(xStart, y, this.maxLineWidth, 128);
                        g.setColor(color);
                        g.drawString(token, drawX, y + (this.lineHeight - AppContext.FONT_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT);
                        drawX += AppContext.font.stringWidth(token);
                    }
                }
            }
            pos = tab + 1;
        }

        if (scrolling) {
            if (this.blinkFrame < 13) {
                ++this.blinkFrame;
            } else if (this.scrollX >= this.maxLineWidth - this.lineWidth) {
                this.scrollX -= 8;
            } else if (this.blinkFrame < 26) {
                ++this.blinkFrame;
            } else {
                this.blinkFrame = 0;
                this.scrollX = 0;
            }
        } else {
            this.scrollX = 0;
            this.blinkFrame = 0;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OO0O0O");
        colorPalette = new int[]{10223616, 16711704, 16743936, 243971, 3199231, 9896050, 16711860, 160, 0, 16777215};
    }

    public static void staticSuperCleaningRoutine() {
        currentColorChar = '\0';
        colorPalette = null;
    }
}
