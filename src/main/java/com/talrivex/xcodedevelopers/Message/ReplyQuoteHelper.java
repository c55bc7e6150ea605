package com.talrivex.xcodedevelopers.Message;

/**
 * Pure-Java helpers for the Reply/Quote feature.
 *
 *  - No Android dependencies.
 *  - Quote format is `> Author: quote\n\nreply`.
 *  - Quote length is capped at 120 chars and author at 20 chars.
 *  - Markdown special chars in the quote are escaped.
 */
public final class ReplyQuoteHelper {

    public static final int MAX_QUOTE_CHARS  = 120;
    public static final int MAX_AUTHOR_CHARS = 20;
    public static final String ELLIPSIS      = "…";
    public static final int CHIP_QUOTE_CHARS  = 60;

    private ReplyQuoteHelper() { /* util */ }

    /**
     * Flatten whitespace (CRLF/CR/tab → space, collapse runs) for compact
     * one-line display. Returns "" for null/empty input.
     */
    public static String flatten(String s) {
        if (s == null) return "";
        // "\\s+" also matches newlines, so " a\r\n\tb " becomes "a b".
        return s.replaceAll("\\s+", " ").trim();
    }


    /** Truncate flattened text to `max` chars; appends '…' when cut. */
    public static String truncate(String text, int max) {
        String flat = flatten(text);
        // A non-positive max gives "" before the length check.
        if (max <= 0) return "";
        if (flat.length() <= max) return flat;
        // One char is reserved for the ellipsis so the result never exceeds max. With max 1, room
        // is 0 and the first char is returned without an ellipsis.
        int room = max - 1;
        if (room <= 0) return flat.substring(0, max);
        // Prefer to cut at last space inside the room zone for nicer breaks.
        int lastSpace = flat.substring(0, room).lastIndexOf(' ');
        // A space is used only in the second half of the room; otherwise the cut is hard. Example:
        // "hello world again" with max 10 gives room 9 and last space 5 ≥ 4, so the result is
        // "hello…". With no space, lastIndexOf returns -1, which is never chosen.
        int cut = (lastSpace >= room / 2) ? lastSpace : room;
        return flat.substring(0, cut).trim() + ELLIPSIS;
    }

    /** Author label trimmed to MAX_AUTHOR_CHARS with ellipsis. "" if blank. */
    public static String authorLabel(String authorName) {
        String a = flatten(authorName);
        if (a.isEmpty()) return "";
        if (a.length() <= MAX_AUTHOR_CHARS) return a;
        // 19 chars plus the ellipsis give 20, or fewer if trim drops a trailing space. There is no
        // word-break search here.
        return a.substring(0, MAX_AUTHOR_CHARS - 1).trim() + ELLIPSIS;
    }

    /**
     * Escape markdown special characters with a backslash. "" for null/empty.
     */
    public static String escapeMarkdown(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '*':
                case '_':
                case '`':
                case '~':
                case '[':
                case ']':
                case '#':
                case '>':
                case '|':
                // The backslash is escaped too, so an existing one cannot escape the next char:
                // "a\*" becomes "a\\\*".
                case '\\':
                    out.append('\\').append(c);
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /** Quoted-text token: truncate(120) + escapeMarkdown. "" if blank. */
    public static String quoteText(String quote) {
        String trimmed = truncate(quote, MAX_QUOTE_CHARS);
        if (trimmed.isEmpty()) return "";
        // Escaping runs after truncation, so the result can pass 120 chars. A long run of '*'
        // gives 119 stars plus the ellipsis, which is 239 chars once escaped.
        return escapeMarkdown(trimmed);
    }

    /**
     * Quote prefix. Returns "" when there is no quote. Otherwise:
     *     "> Author: quoted_text\n\n"
     * or "> quoted_text\n\n" when the author is blank.
     */
    public static String buildQuotePrefix(String authorName, String rawQuote) {
        String quoted = quoteText(rawQuote);
        if (quoted.isEmpty()) return "";
        // Only the quote is escaped; the author goes in flattened and shortened but unescaped.
        String author = authorLabel(authorName);
        if (!author.isEmpty()) {
            return "> " + author + ": " + quoted + "\n\n";
        }
        return "> " + quoted + "\n\n";
    }

    /**
     * Quote prefix followed by the reply text (null reply text counts as "").
     */
    public static String buildReplyBody(String authorName, String rawQuote,
                                        String replyText) {
        String prefix = buildQuotePrefix(authorName, rawQuote);
        if (prefix.isEmpty()) return replyText == null ? "" : replyText;
        // The reply text is appended unchanged, neither flattened nor escaped.
        return prefix + (replyText == null ? "" : replyText);
    }

    /** Total chars consumed by the quote prefix (incl. trailing \n\n). */
    public static int prefixLength(String authorName, String rawQuote) {
        // The count includes escapes and the trailing "\n\n", so it matches exactly what
        // buildReplyBody prepends.
        return buildQuotePrefix(authorName, rawQuote).length();
    }

    /**
     * How many characters the user can type after reserving room for
     * the quote prefix. Always returns >= 1.
     */
    public static int availableTypedBudget(int payloadBudget, int prefixLength) {
        // A negative prefix counts as 0. With budget 100 and prefix 130 the result is 1, so prefix
        // plus typed text can exceed the payload budget.
        int safePrefix = Math.max(0, prefixLength);
        return Math.max(1, payloadBudget - safePrefix);
    }

    /**
     * Whether the trimmed text is non-empty.
     */
    public static boolean canSendReply(String typedText) {
        // Whitespace-only text is false; a quote alone never makes a reply sendable.
        return typedText != null && !typedText.trim().isEmpty();
    }

    /** Preview text fit for the composer chip (60 chars max). */
    public static String chipPreview(String rawQuote) {
        // Unlike quoteText, the preview is not markdown-escaped.
        return truncate(rawQuote, CHIP_QUOTE_CHARS);
    }
}
