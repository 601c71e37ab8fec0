/*
 * Parses one menu entry through a read cursor shared by MenuItem and its inner RangeSpec and
 * ChoiceSpec, so fields must be read in the exact order the constructors use. layout turns the
 * item's text into pixel-wrapped lines, one block per row for multi-row kinds. paint draws those
 * lines and returns their count, and adjust moves a choice cursor or a per-row selection. Items
 * with id 30, 35 or 36 are drawn as scrolling text pages with a wider wrap.
 */
package menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import root.GameMain;
import root.Utils;

/**
 * One menu entry parsed from a ';'-separated string: id; type; label; description; extra,
 * followed by RangeSpec or ChoiceSpec fields read from the same position.
 */
public class MenuItem {
    public int id;
    public int type;
    public String label;
    public String description;
    public String extra;
    public boolean multiRow = false;
    public int entryCount;
    public String[] entries = null;
    public int[] selectedIndices;
    String valueText;
    public String[][] wrappedLines;
    public int[] lineCounts;
    public byte state = 1;
    private MenuScreen host;
    public RangeSpec node;
    public ChoiceSpec choiceSpec;
    /**
     * parsePos is the index of the last ';' consumed, and exhausted is set once the final field
     * has been taken.
     */
    private boolean exhausted = false;
    private int parsePos = -1;

    public MenuItem(String dataString, MenuScreen parent) {
        host = parent;
        id = parseIntField(dataString);
        type = parseIntField(dataString);
        label = readField(dataString);
        description = readField(dataString);
        extra = readField(dataString);
        // Kinds 10, 11 and 12 hold one value per item; entryCount, entries and selectedIndices
        // must be set before layout.
        if (type == 10 || type == 12 || type == 11) {
            multiRow = true;
        }

        // Types 0 and 10 carry a RangeSpec, and 2 and 12 a ChoiceSpec; each reads on from where
        // extra stopped, and no type reads both.
        if (type == 0 || type == 10) {
            node = new RangeSpec(dataString);
        }

        if (type == 2 || type == 12) {
            choiceSpec = new ChoiceSpec(dataString);
        }

    }

    /**
     * After reset, layout has to run again before paint, which reads wrappedLines and
     * lineCounts.
     */
    public void reset() {
        entries = null;
        selectedIndices = null;
        wrappedLines = null;
        lineCounts = null;
    }

    public int paint(Graphics g, int xStart, int yStart, int idx, int fontH, int textColor) {
        switch (id) {
            case 30:
            case 35:
            case 36:
                g.setColor(textColor);

                // Scrollable text starting at line idx. At most 162 / (fontH - 2) lines are drawn,
                // so fontH must exceed 2.
                for (int i = idx; i < lineCounts[0]; i++) {
                    // Every line is visited but only the window from idx is drawn: fontH 20 shows
                    // lines idx to idx + 8. The full count is returned either way.
                    if (i < idx + 162 / (fontH - 2)) {
                        g.drawString(wrappedLines[0][i], (GameMain.screenWidth >> 1) - 9, yStart + (fontH - 2) * (i - idx), Graphics.TOP | Graphics.HCENTER);
                    }
                }

                return lineCounts[0];
            default:
                // Draws row idx of a multi-row item, or row 0 for others, centred on xStart with
                // rows fontH - 3 apart; the return tells how many lines were drawn.
                for (int i = 0; i < lineCounts[idx]; i++) {
                    // A disabled item (state -1) paints with a fixed colour in place of textColor.
                    if (state == -1) {
                        g.setColor(0x444455);
                    } else {
                        g.setColor(textColor);
                    }

                    g.drawString(wrappedLines[idx][i], xStart, yStart + (fontH - 3) * i, Graphics.TOP | Graphics.HCENTER);
                }

                return lineCounts[idx];
        }
    }

    public void layout(int screenW, Font f) {
        int wrapWidth;
        switch (id) {
            case 30:
            case 35:
            case 36:
                // Text pages wrap at 144 pixels and other items at 100, passed to wrapText as
                // lineLimit.
                wrapWidth = 144;
                break;
            default:
                wrapWidth = 100;
        }

        String s = "";
        if (multiRow) {
            wrappedLines = new String[entryCount][];
            lineCounts = new int[entryCount];

            // Needs entryCount, entries and, for type 12, selectedIndices filled in. Each row is
            // wrapped separately, and type 12 appends the option chosen for that row after the
            // entry text.
            for (int idx = 0; idx < entryCount; idx++) {
                String s1 = entries[idx];
                if (type == 12) {
                    s1 = s1 + " " + choiceSpec.items[selectedIndices[idx]];
                }

                wrappedLines[idx] = wrapText(s1, wrapWidth, f);
                lineCounts[idx] = wrappedLines[idx].length;
            }
        } else {
            wrappedLines = new String[1][];
            lineCounts = new int[1];
            if (type == 2) {
                // Mode 0 shows the cursor as a number and mode 1 the selected item's text; any
                // other mode leaves the line empty.
                if (choiceSpec.mode == 0) {
                    s = label + " " + choiceSpec.cursor;
                }

                if (choiceSpec.mode == 1) {
                    s = label + " " + choiceSpec.items[choiceSpec.cursor];
                }
            } else if (type == 3) {
                s = valueText;
            } else {
                s = label;
            }

            wrappedLines[0] = wrapText(s, wrapWidth, f);
            lineCounts[0] = wrappedLines[0].length;
        }

    }

    public int adjust(int mode, int mod, int idx) {
        // Single-row items move the ChoiceSpec cursor; multi-row items keep one selection per row
        // in selectedIndices.
        if (!multiRow) {
            return choiceSpec.moveCursor(mode, mod);
        } else {
            if (mode == 0) {
                // Mode 0 steps relatively and wraps both ways: with listSize 4, index 0 and mod -1
                // give -1 % 4 = -1, corrected to 3. Mode 1 sets the index directly, folded into
                // range the same way.
                selectedIndices[idx] = (selectedIndices[idx] + mod) % choiceSpec.listSize;
                if (selectedIndices[idx] < 0) {
                    selectedIndices[idx] += choiceSpec.listSize;
                }
            }

            if (mode == 1) {
                selectedIndices[idx] = mod % choiceSpec.listSize;
                if (selectedIndices[idx] < 0) {
                    selectedIndices[idx] += choiceSpec.listSize;
                }
            }

            return selectedIndices[idx];
        }
    }

    private int parseIntField(String raw) {
        // An empty or absent field gives -1, which ChoiceSpec.hasList also tests for. Text that is
        // not a number makes Integer.parseInt throw NumberFormatException.
        String value = this.readField(raw);
        if (value == null) {
            return -1;
        } else {
            return Integer.parseInt(value);
        }
    }

    // Reads the next ';'-separated field; returns null for an empty field or once the input is used up.
    private String readField(String raw) {
        if (exhausted) {
            return null;
        } else {
            String field = "";
            try {
                int tokenEnd;
                // With no further ';', the rest of the string is the last field, and exhausted
                // stops any later reads.
                if ((tokenEnd = raw.indexOf(';', parsePos + 1)) == -1) {
                    field = raw.substring(parsePos + 1);
                    exhausted = true;
                    if (field.length() == 0) {
                        return null;
                    }
                    field = field.trim();
                    return field;
                }

                field = raw.substring(parsePos + 1, tokenEnd);
                parsePos = tokenEnd;
                // Only a truly empty field is null; a field of spaces trims to an empty string
                // instead.
                if (field.length() == 0) {
                    return null;
                }
                field = field.trim();
            } catch (Exception e) {
                // After an exception, the error is reported and the field as read so far is
                // returned.
                Utils.reportError(e, "GNV");
            }

            return field;
        }
    }

    public static String[] wrapText(String text, int lineLimit, Font f) {
        String[] result = null;
        int lineCount = 1;
        int wordCount = 0;

        try {
            int newline;
            // A newline splits the text into parts that are wrapped separately and joined in
            // order; a newline at the very end is simply removed.
            if ((newline = text.indexOf('\n')) != -1) {
                if (newline != text.length() - 1) {
                    String[] firstPart = wrapText(text.substring(0, newline), lineLimit, f);
                    String[] secondPart = wrapText(text.substring(newline + 1), lineLimit, f);
                    int firstLength = firstPart.length;
                    int secondLength = secondPart.length;
                    result = new String[firstLength + secondLength];
                    System.arraycopy(firstPart, 0, result, 0, firstLength);
                    System.arraycopy(secondPart, 0, result, firstLength, secondLength);
                    return result;
                }

                text = text.substring(0, text.length() - 1);
            }

            int pixelWidth = f.stringWidth(text.trim());
            if (pixelWidth <= lineLimit) {
                result = new String[1];
                result[0] = text.trim();
                return result;
            }
            // The line buffer is sized from the pixel width with a 10-pixel margin, then doubled:
            // width 250 at limit 100 gives 250 / 90 + 1 = 3, so 6 slots.
            int maxLines = pixelWidth / (lineLimit - 10) + 1;
            String rest = text;
            String[] lines = new String[maxLines * 2];
            int nextSpace;
            while (true) {
                int lineBreak;
                // This loop only counts words. Each pass strips the leading word, so when no space
                // remains, wordCount is the number of space-separated words: 3 for "ab cd ef".
                ++wordCount;
                String trimmed = rest.trim();
                if ((lineBreak = trimmed.indexOf(' ')) == -1) {
                    String[] words = new String[wordCount];
                    int[] wordWidths = new int[wordCount];
                    String remaining = text;

                    for (int w = 0; w < wordCount; w++) {
                        remaining = remaining.trim();
                        if ((nextSpace = remaining.indexOf(' ')) == -1) {
                            words[w] = remaining;
                            wordWidths[w] = f.stringWidth(words[w]);
                        } else {
                            words[w] = remaining.substring(0, nextSpace);
                            wordWidths[w] = f.stringWidth(words[w]);
                            remaining = remaining.substring(nextSpace + 1);
                        }
                    }

                    String line = "";
                    int lineWidth = 0;
                    int charWidth = f.charWidth(' ');
                    for (int k = 0; k < wordCount; k++) {
                        // Greedy packing: a word joins the line if the line width plus a space
                        // plus the word fits, otherwise it starts a new line. With limit 100, a
                        // space of 5 and three words of 40, the first two reach 90 and the third
                        // moves down.
                        if (k > 0 && lineWidth + charWidth + wordWidths[k] > lineLimit) {
                            lines[lineCount - 1] = line;
                            ++lineCount;
                            line = words[k];
                            lineWidth = wordWidths[k];
                        } else {
                            line = line + " " + words[k];
                            lineWidth += charWidth + wordWidths[k];
                        }
                    }

                    if (lineCount == 1) {
                        lines[lineCount - 1] = " " + line;
                    } else {
                        lines[lineCount - 1] = line;
                    }

                    result = new String[lineCount];
                    System.arraycopy(lines, 0, result, 0, lineCount);
                    return result;
                }

                rest = trimmed.substring(lineBreak);
            }
        } catch (Exception e) {
            // Any exception is reported and the method returns null.
            Utils.reportError(e, "zawinTekst");
        }

        return result;
    }

    /**
     * After extra come groupId, end, childCount, and then childCount ids.
     */
    public class RangeSpec {
        int groupId;
        int end;
        int childCount;
        int[] childIds;

        RangeSpec(String dataString) {
            groupId = MenuItem.this.parseIntField(dataString);
            end = MenuItem.this.parseIntField(dataString);
            childCount = MenuItem.this.parseIntField(dataString);
            childIds = new int[childCount];

            for (int i = 0; i < childCount; i++) {
                childIds[i] = MenuItem.this.parseIntField(dataString);
            }

        }
    }

    /**
     * Reads mode, label and hasList. An item list (its size, then that many fields) follows only
     * when hasList is -1, which an empty field also produces.
     */
    public class ChoiceSpec {
        int mode;
        String label;
        int hasList;
        int listSize;
        String[] items;
        int cursor;
        Image image;

        ChoiceSpec(String dataString) {
            mode = MenuItem.this.parseIntField(dataString);
            label = MenuItem.this.readField(dataString);
            hasList = MenuItem.this.parseIntField(dataString);
            if (hasList == -1) {
                listSize = MenuItem.this.parseIntField(dataString);
                items = new String[listSize];

                for (int i = 0; i < listSize; i++) {
                    items[i] = MenuItem.this.readField(dataString);
                }
            }

        }

        public int moveCursor(int mode, int mod) {
            // Same rules as adjust: mode 0 steps by mod and mode 1 jumps to mod, both folded into
            // 0..listSize-1; a listSize of zero makes % throw ArithmeticException.
            if (mode == 0) {
                cursor = (cursor + mod) % listSize;
                if (cursor < 0) {
                    cursor += listSize;
                }
            }

            if (mode == 1) {
                cursor = mod % listSize;
                if (cursor < 0) {
                    cursor += listSize;
                }
            }

            return cursor;
        }
    }
}
