// Stand-in for the host (not the real API): the JQL subset the stand-in's search understands. Clauses
// "field = value", "field != value", "field in (v1, v2)", "field not in (...)" and "field is [not] empty" (or
// null) joined by AND; values are words, quoted text or currentUser(); ORDER BY and what follows it is ignored.
package standin.issues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Jql {

    /** The fields a clause may name; id, issue, issuekey and key all name the issue, type is issuetype. */
    static final List<String> FIELDS = Arrays.asList("id", "issue", "issuekey", "key", "project", "status",
            "statuscategory", "assignee", "reporter", "issuetype", "type", "parent", "priority", "resolution");

    private static final List<String> SYMBOLS = Arrays.asList("=", "!=", "(", ")", ",");

    /** Stands for the logged-in user's name among a clause's values. */
    static final String CURRENT_USER = "currentUser()";

    private final List<String> tokens = new ArrayList<>();
    /** Whether each token was quoted text (never a keyword nor an operator). */
    private final List<Boolean> quoted = new ArrayList<>();
    private int next;

    /**
     * One clause: the field, whether it is negated (!=, not in, is not), and the values it compares with; null
     * values for "is [not] empty" (or null).
     */
    public static final class Clause {
        final String field;
        final boolean negated;
        final List<String> values;

        Clause(String field, boolean negated, List<String> values) {
            this.field = field;
            this.negated = negated;
            this.values = values;
        }
    }

    private Jql(String text) {
        tokenize(text);
    }

    /** The clauses of a query; an empty query has none. Throws IllegalArgumentException with the error. */
    public static List<Clause> parse(String text) {
        return new Jql(text == null ? "" : text).clauses();
    }

    private List<Clause> clauses() {
        List<Clause> clauses = new ArrayList<>();
        while (next < tokens.size() && !isWord("order")) {
            if (!clauses.isEmpty()) {
                expect("and");
            }
            clauses.add(clause());
        }
        if (next < tokens.size()) {
            next++;
            expect("by");
        }
        return clauses;
    }

    private Clause clause() {
        String field = take("a field").toLowerCase(Locale.ROOT);
        if (!FIELDS.contains(field)) {
            throw new IllegalArgumentException("Field '" + field + "' does not exist or you do not have permission to view it.");
        }
        if (isWord("is")) {
            next++;
            boolean not = isWord("not");
            next += not ? 1 : 0;
            if (!isWord("empty") && !isWord("null")) {
                throw error("'EMPTY'", next < tokens.size() ? tokens.get(next) : null);
            }
            next++;
            return new Clause(field, not, null);
        }
        boolean negated = isWord("not") || isWord("!=");
        if (isWord("not")) {
            next++;
            expect("in");
        } else if (isWord("in") || isWord("!=")) {
            next++;
        } else {
            expect("=");
        }
        List<String> values = tokens.get(next - 1).equalsIgnoreCase("in") ? list() : Arrays.asList(value());
        return new Clause(field, negated, values);
    }

    /** Reads "(v1, v2, ...)". */
    private List<String> list() {
        expect("(");
        List<String> values = new ArrayList<>();
        values.add(value());
        while (isWord(",")) {
            next++;
            values.add(value());
        }
        expect(")");
        return values;
    }

    private String value() {
        boolean text = next < quoted.size() && quoted.get(next);
        String value = take("a value");
        if (!text && isWord("(")) {
            next++;
            expect(")");
            if (!value.equalsIgnoreCase("currentUser")) {
                throw new IllegalArgumentException("Unable to find JQL function '" + value + "()'.");
            }
            return CURRENT_USER;
        }
        if (!text && SYMBOLS.contains(value)) {
            throw error("a value", value);
        }
        return value;
    }

    private String take(String what) {
        if (next >= tokens.size()) {
            throw error(what, null);
        }
        return tokens.get(next++);
    }

    private void expect(String token) {
        if (next >= tokens.size() || quoted.get(next) || !tokens.get(next).equalsIgnoreCase(token)) {
            throw error("'" + token + "'", next < tokens.size() ? tokens.get(next) : null);
        }
        next++;
    }

    private boolean isWord(String word) {
        return next < tokens.size() && !quoted.get(next) && tokens.get(next).equalsIgnoreCase(word);
    }

    private static IllegalArgumentException error(String expected, String found) {
        return new IllegalArgumentException("Error in the JQL Query: Expecting " + expected + " but got "
                + (found == null ? "the end of the query" : "'" + found + "'") + ".");
    }

    private void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c) {
                    if (text.charAt(j) == '\\' && j + 1 < text.length()) {
                        j++;
                    }
                    value.append(text.charAt(j++));
                }
                if (j >= text.length()) {
                    throw new IllegalArgumentException("Error in the JQL Query: The quoted string " + value + " has not been completed.");
                }
                add(value.toString(), true);
                i = j + 1;
            } else if (text.startsWith("!=", i)) {
                add("!=", false);
                i += 2;
            } else if ("=(),".indexOf(c) >= 0) {
                add(String.valueOf(c), false);
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "=!(),\"'".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                if (j == i) {
                    throw new IllegalArgumentException("Error in the JQL Query: The character '" + c + "' is a reserved JQL character.");
                }
                add(text.substring(i, j), false);
                i = j;
            }
        }
    }

    private void add(String token, boolean isQuoted) {
        tokens.add(token);
        quoted.add(isQuoted);
    }
}
