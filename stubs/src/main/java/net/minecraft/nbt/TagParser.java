// Stand-in for Minecraft's SNBT parser: reads the text form that the tags' toString writes
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** Parses SNBT text that holds one compound and nothing else but whitespace. */
    public static CompoundTag m_129359_(String text) {
        TagParser parser = new TagParser(text);
        parser.skip();
        if (!parser.peek('{')) throw parser.error("Expected a compound");
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.cursor < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    /**
     * Errors are unchecked IllegalArgumentExceptions here, while Minecraft's parser throws
     * Brigadier's checked CommandSyntaxException.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + ": "
            + text.substring(Math.max(0, cursor - 20), Math.min(text.length(), cursor + 20)));
    }

    private void skip() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private boolean peek(char c) {
        return cursor < text.length() && text.charAt(cursor) == c;
    }

    private void expect(char c) {
        skip();
        if (!peek(c)) throw error("Expected '" + c + "'");
        cursor++;
    }

    private static boolean plain(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private Tag value() {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(quoted());
        String word = word();
        if (word.isEmpty()) throw error("Expected a value");
        return typed(word);
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        if (peek('}')) {
            cursor++;
            return tag;
        }
        while (true) {
            skip();
            boolean quoted = peek('"') || peek('\'');
            String key = quoted ? quoted() : word();
            // An empty quoted key passes here, though Minecraft's parser rejects any empty key.
            if (key.isEmpty() && !quoted) throw error("Expected a key");
            expect(':');
            tag.m_128365_(key, value());
            skip();
            if (peek(',')) {
                cursor++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag list() {
        expect('[');
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) return array();
        ListTag list = new ListTag();
        skip();
        if (peek(']')) {
            cursor++;
            return list;
        }
        while (true) {
            Tag element = value();
            if (!list.isEmpty() && element.m_7060_() != list.m_7264_()) throw error("Mixed types in list");
            list.add(element);
            skip();
            if (peek(',')) {
                cursor++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private Tag array() {
        char kind = text.charAt(cursor);
        cursor += 2;
        List<NumericTag> values = new ArrayList<>();
        skip();
        if (peek(']')) cursor++;
        else while (true) {
            if (!(value() instanceof NumericTag number)) throw error("Expected a number in the array");
            byte want = kind == 'B' ? (byte) 1 : kind == 'I' ? (byte) 3 : (byte) 4;
            if (number.m_7060_() != want) throw error("Wrong number type in the array");
            values.add(number);
            skip();
            if (peek(',')) {
                cursor++;
                continue;
            }
            expect(']');
            break;
        }
        if (kind == 'B') {
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).getAsByte();
            return new ByteArrayTag(bytes);
        }
        if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(NumericTag::getAsInt).toArray());
        return new LongArrayTag(values.stream().mapToLong(NumericTag::getAsLong).toArray());
    }

    private String word() {
        int start = cursor;
        while (cursor < text.length() && plain(text.charAt(cursor))) cursor++;
        return text.substring(start, cursor);
    }

    private String quoted() {
        char quote = text.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (true) {
            if (cursor >= text.length()) throw error("Unterminated string");
            char c = text.charAt(cursor++);
            if (c == quote) return out.toString();
            if (c == '\\') {
                if (cursor >= text.length()) throw error("Unterminated string");
                char escaped = text.charAt(cursor++);
                if (escaped != '\\' && escaped != quote) throw error("Invalid escape \\" + escaped);
                c = escaped;
            }
            out.append(c);
        }
    }

    /** An unquoted word is a number when it has a number's form, a boolean byte for true and false, else a string. */
    private static Tag typed(String word) {
        try {
            String body = word.substring(0, word.length() - 1);
            if (FLOAT.matcher(word).matches()) return new FloatTag(Float.parseFloat(body));
            if (BYTE.matcher(word).matches()) return new ByteTag(Byte.parseByte(body));
            if (LONG.matcher(word).matches()) return new LongTag(Long.parseLong(body));
            if (SHORT.matcher(word).matches()) return new ShortTag(Short.parseShort(body));
            if (INT.matcher(word).matches()) return new IntTag(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return new DoubleTag(Double.parseDouble(body));
            if (DOUBLE_PLAIN.matcher(word).matches()) return new DoubleTag(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.m_129297_(word);
        }
        if (word.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (word.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return StringTag.m_129297_(word);
    }
}
