// Stand-in part of the platform's DataSet (kd.bos.algo): compiles one field expression of a
// select, filter or sort, in the forms the report passes: identifiers (dots and underscores
// allowed), literals (12, 12L, 0.00, 'text', NULL), + * / (decimal), = !=, is null,
// CONCAT(a, b, ...), TO_CHAR(date, 'yyyy-MM-dd'), case when ... then ... end, with an optional
// alias ("expr alias" or "expr as alias"). Null in arithmetic or a comparison gives null, as in SQL.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.host.Store;

final class Expr {

    interface Node {
        Object eval(Function<String, Object> row);
    }

    final Node node;
    /** The column name: the alias, else the text. */
    final String name;

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    Expr(String text) {
        tokenize(text);
        node = comparison();
        if (pos < tokens.size() && "as".equalsIgnoreCase(tokens.get(pos))) {
            pos++;
        }
        name = pos < tokens.size() ? tokens.get(pos++) : text.trim();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
    }

    Object eval(Function<String, Object> row) {
        return node.eval(row);
    }

    private void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                i = text.indexOf('\'', i + 1) + 1;
                if (i == 0) {
                    throw new IllegalArgumentException("unclosed text in " + text);
                }
            } else if (Character.isDigit(c)) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                if (i < text.length() && (text.charAt(i) == 'L' || text.charAt(i) == 'l')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (text.startsWith("!=", i)) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(text.substring(start, i));
        }
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected " + token + " at " + tokens.subList(Math.min(pos, tokens.size()), tokens.size()));
        }
    }

    private Node comparison() {
        Node left = sum();
        if (accept("is")) {
            expect("null");
            return r -> left.eval(r) == null;
        }
        for (String op : new String[]{"=", "!="}) {
            if (accept(op)) {
                Node right = sum();
                return r -> {
                    Object a = left.eval(r);
                    Object b = right.eval(r);
                    if (a == null || b == null) {
                        return null;
                    }
                    return (Store.compare(a, b) == 0) == "=".equals(op);
                };
            }
        }
        return left;
    }

    private Node sum() {
        return operations(this::product, "+");
    }

    private Node product() {
        return operations(this::primary, "*", "/");
    }

    /** Operands joined left to right by any of the operators. */
    private Node operations(Supplier<Node> operand, String... operators) {
        Node left = operand.get();
        while (pos < tokens.size() && Arrays.asList(operators).contains(tokens.get(pos))) {
            String op = tokens.get(pos++);
            Node a = left;
            Node b = operand.get();
            left = r -> arithmetic(op, a.eval(r), b.eval(r));
        }
        return left;
    }

    private Node primary() {
        String token = tokens.get(pos++);
        char c = token.charAt(0);
        if (c == '\'') {
            String text = token.substring(1, token.length() - 1);
            return r -> text;
        }
        if (Character.isDigit(c)) {
            Object value = token.matches(".*[lL]") ? (Object) Long.valueOf(token.substring(0, token.length() - 1))
                    : token.contains(".") ? new BigDecimal(token) : Integer.valueOf(token);
            return r -> value;
        }
        if ("(".equals(token)) {
            Node inner = comparison();
            expect(")");
            return inner;
        }
        if ("null".equalsIgnoreCase(token)) {
            return r -> null;
        }
        if ("case".equalsIgnoreCase(token)) {
            List<Node[]> whens = new ArrayList<>();
            while (accept("when")) {
                Node condition = comparison();
                expect("then");
                whens.add(new Node[]{condition, comparison()});
            }
            expect("end");
            return r -> {
                for (Node[] when : whens) {
                    if (Boolean.TRUE.equals(when[0].eval(r))) {
                        return when[1].eval(r);
                    }
                }
                return null;
            };
        }
        if (accept("(")) {
            List<Node> args = new ArrayList<>();
            do {
                args.add(comparison());
            } while (accept(","));
            expect(")");
            return function(token.toLowerCase(), args);
        }
        // Every other token is read as a field name, so an expression with -, <, >, and, or, or a
        // case with else, which the platform's DataSet expressions accept, fails in this stub with
        // an error instead of being evaluated.
        return r -> r.apply(token);
    }

    private static Node function(String name, List<Node> args) {
        if ("concat".equals(name)) {
            return r -> {
                StringBuilder text = new StringBuilder();
                for (Node arg : args) {
                    Object value = arg.eval(r);
                    text.append(value == null ? "" : value);
                }
                return text.toString();
            };
        }
        if ("to_char".equals(name)) {
            return r -> {
                Object value = args.get(0).eval(r);
                return value == null ? null : new SimpleDateFormat(String.valueOf(args.get(1).eval(r))).format((Date) value);
            };
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = new BigDecimal(String.valueOf(a));
        BigDecimal y = new BigDecimal(String.valueOf(b));
        switch (op) {
            case "+": return x.add(y);
            case "*": return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL64);
        }
    }
}
