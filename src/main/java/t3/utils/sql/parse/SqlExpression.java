package t3.utils.sql.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bson.BsonRegularExpression;
import org.bson.Document;

/**
 * The parts of a parsed SQL statement: operands (field, literal, aggregate call) and conditions
 * (WHERE / HAVING), with their translation to a MongoDB filter document.
 */
public final class SqlExpression {

    private SqlExpression() {
    }

    /** A value in a statement: a field, a literal or an aggregate function call. */
    public sealed interface Operand permits Field, Literal, Aggregate {
    }

    /** A field path such as name or address.city. */
    public record Field(String path) implements Operand {
    }

    /** A constant: string, number, boolean, null or ObjectId. */
    public record Literal(Object value) implements Operand {
    }

    /**
     * COUNT, SUM, AVG, MIN or MAX over a field, or COUNT(*) when the field is null.
     */
    public record Aggregate(String function, String field, boolean distinct) implements Operand {

        /** The name of the result column, e.g. count(*) or sum(price). */
        public String label() {
            String arg = field == null ? "*" : (distinct ? "distinct " : "") + field;
            return (function.toLowerCase(Locale.ROOT) + "(" + arg + ")").replace('.', '_');
        }

        /** The $group accumulator that computes it. */
        public Object accumulator() {
            String fn = function.toUpperCase(Locale.ROOT);
            if (fn.equals("COUNT")) {
                if (field == null) {
                    return new Document("$sum", 1);
                }
                if (distinct) {
                    return new Document("$addToSet", "$" + field);
                }
                return new Document("$sum", new Document("$cond", List.of(new Document("$gt", java.util.Arrays.asList("$" + field, null)), 1, 0)));
            }
            String op = switch (fn) {
                case "SUM" -> "$sum";
                case "AVG" -> "$avg";
                case "MIN" -> "$min";
                default -> "$max";
            };
            return new Document(distinct ? "$addToSet" : op, "$" + field);
        }

        /** COUNT(DISTINCT f) collects a set in the group; its size is the count. */
        public boolean countsSet() {
            return distinct && field != null && function.equalsIgnoreCase("COUNT");
        }
    }

    /** A condition of a WHERE or HAVING clause. */
    public sealed interface Condition permits And, Or, Not, Compare, In, Like, IsNull, Between {
    }

    public record And(List<Condition> parts) implements Condition {
    }

    public record Or(List<Condition> parts) implements Condition {
    }

    public record Not(Condition inner) implements Condition {
    }

    /** left op right with op one of = != &lt;&gt; &lt; &lt;= &gt; &gt;=. */
    public record Compare(Operand left, String op, Operand right) implements Condition {
    }

    public record In(Operand operand, List<Object> values, boolean negated) implements Condition {
    }

    public record Like(Operand operand, String pattern, boolean negated) implements Condition {
    }

    public record IsNull(Operand operand, boolean negated) implements Condition {
    }

    public record Between(Operand operand, Object low, Object high, boolean negated) implements Condition {
    }

    /**
     * The filter document of a condition. The resolver names the document field an operand
     * refers to (a field path in WHERE, a group output in HAVING).
     */
    public static Document toFilter(Condition condition, Function<Operand, String> resolver) {
        if (condition instanceof And and) {
            List<Document> parts = new ArrayList<>();
            and.parts().forEach(p -> parts.add(toFilter(p, resolver)));
            return new Document("$and", parts);
        }
        if (condition instanceof Or or) {
            List<Document> parts = new ArrayList<>();
            or.parts().forEach(p -> parts.add(toFilter(p, resolver)));
            return new Document("$or", parts);
        }
        if (condition instanceof Not not) {
            return new Document("$nor", List.of(toFilter(not.inner(), resolver)));
        }
        if (condition instanceof Compare compare) {
            return compare(compare, resolver);
        }
        if (condition instanceof In in) {
            return new Document(resolver.apply(in.operand()), new Document(in.negated() ? "$nin" : "$in", in.values()));
        }
        if (condition instanceof Like like) {
            Object regex = new BsonRegularExpression(likeToRegex(like.pattern()));
            return new Document(resolver.apply(like.operand()), like.negated() ? new Document("$not", regex) : regex);
        }
        if (condition instanceof IsNull isNull) {
            return new Document(resolver.apply(isNull.operand()), isNull.negated() ? new Document("$ne", null) : null);
        }
        Between between = (Between) condition;
        String field = resolver.apply(between.operand());
        if (between.negated()) {
            return new Document("$or", List.of(new Document(field, new Document("$lt", between.low())),
                    new Document(field, new Document("$gt", between.high()))));
        }
        return new Document(field, new Document("$gte", between.low()).append("$lte", between.high()));
    }

    private static Document compare(Compare compare, Function<Operand, String> resolver) {
        Operand left = compare.left();
        Operand right = compare.right();
        String op = compare.op();
        if (left instanceof Literal && !(right instanceof Literal)) {
            // 5 < x is x > 5
            Operand swap = left;
            left = right;
            right = swap;
            op = switch (op) {
                case "<" -> ">";
                case "<=" -> ">=";
                case ">" -> "<";
                case ">=" -> "<=";
                default -> op;
            };
        }
        String mongoOp = switch (op) {
            case "=" -> "$eq";
            case "!=", "<>" -> "$ne";
            case "<" -> "$lt";
            case "<=" -> "$lte";
            case ">" -> "$gt";
            default -> "$gte";
        };
        if (right instanceof Literal literal) {
            if (left instanceof Literal constant) {
                return new Document("$expr", new Document(mongoOp, java.util.Arrays.asList(constant.value(), literal.value())));
            }
            String field = resolver.apply(left);
            return mongoOp.equals("$eq") ? new Document(field, literal.value()) : new Document(field, new Document(mongoOp, literal.value()));
        }
        // field compared with field
        return new Document("$expr", new Document(mongoOp, List.of("$" + resolver.apply(left), "$" + resolver.apply(right))));
    }

    /** SQL LIKE pattern to an anchored regular expression: % is any text, _ any one character. */
    static String likeToRegex(String pattern) {
        StringBuilder regex = new StringBuilder("^");
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                if ("\\.[]{}()*+-?^$|/".indexOf(c) >= 0) {
                    regex.append('\\');
                }
                regex.append(c);
            }
        }
        return regex.append('$').toString();
    }

    /** Adds the aggregates an operand or condition uses to the list (no duplicates). */
    static void collectAggregates(Object node, List<Aggregate> into) {
        if (node instanceof Aggregate aggregate) {
            if (!into.contains(aggregate)) {
                into.add(aggregate);
            }
        } else if (node instanceof And and) {
            and.parts().forEach(p -> collectAggregates(p, into));
        } else if (node instanceof Or or) {
            or.parts().forEach(p -> collectAggregates(p, into));
        } else if (node instanceof Not not) {
            collectAggregates(not.inner(), into);
        } else if (node instanceof Compare compare) {
            collectAggregates(compare.left(), into);
            collectAggregates(compare.right(), into);
        } else if (node instanceof In in) {
            collectAggregates(in.operand(), into);
        } else if (node instanceof Like like) {
            collectAggregates(like.operand(), into);
        } else if (node instanceof IsNull isNull) {
            collectAggregates(isNull.operand(), into);
        } else if (node instanceof Between between) {
            collectAggregates(between.operand(), into);
        }
    }
}
