package t3.utils.sql.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.utils.sql.parse.SqlExpression.Aggregate;
import t3.utils.sql.parse.SqlExpression.Condition;
import t3.utils.sql.parse.SqlExpression.Field;
import t3.utils.sql.parse.SqlExpression.Literal;
import t3.utils.sql.parse.SqlExpression.Operand;

/**
 * One parsed SELECT statement on a collection, with its translation to MongoDB: a find (filter,
 * projection, sort, skip, limit) when the statement only filters and picks fields, otherwise an
 * aggregation pipeline (GROUP BY, aggregate functions, DISTINCT, aliases).
 */
public class ContextOwner {

    /** A column of the SELECT list with its optional alias. */
    public record SelectItem(Operand operand, String alias) {

        /** The name of the column in the result. */
        public String outputName() {
            if (alias != null) {
                return alias;
            }
            return operand instanceof Aggregate aggregate ? aggregate.label() : ((Field) operand).path();
        }
    }

    /** An ORDER BY entry: what to sort by and the direction. */
    public record OrderItem(Operand operand, boolean ascending) {
    }

    final String sql;
    final int start;
    final int end;
    String collection;
    boolean distinct;
    final List<SelectItem> items = new ArrayList<>();
    Condition where;
    final List<String> groupBy = new ArrayList<>();
    Condition having;
    final List<OrderItem> orderBy = new ArrayList<>();
    int limit;
    int skip;

    ContextOwner(String sql, int start, int end) {
        this.sql = sql;
        this.start = start;
        this.end = end;
    }

    /** The statement's SQL text. */
    public String getSql() {
        return sql;
    }

    /** Offset of the statement's first character in the parsed text. */
    public int getStart() {
        return start;
    }

    /** Offset after the statement's last character (its semicolon included) in the parsed text. */
    public int getEnd() {
        return end;
    }

    public String getCollection() {
        return collection;
    }

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }

    private boolean isGrouped() {
        if (!groupBy.isEmpty() || having != null) {
            return true;
        }
        return items.stream().anyMatch(item -> item.operand() instanceof Aggregate);
    }

    /** True when the statement needs an aggregation pipeline rather than a find. */
    public boolean needsAggregation() {
        return distinct || isGrouped()
                || items.stream().anyMatch(item -> item.alias() != null && !item.alias().equals(((Field) item.operand()).path()));
    }

    /** The WHERE clause as a filter; empty without one. */
    public Document getFilter() {
        return where == null ? new Document() : SqlExpression.toFilter(where, operand -> ((Field) operand).path());
    }

    /** The fields of the SELECT list for a find; null for SELECT *. */
    public Document getProjection() {
        if (items.isEmpty()) {
            return null;
        }
        Document projection = new Document();
        boolean idSelected = false;
        for (SelectItem item : items) {
            if (item.operand() instanceof Field field) {
                idSelected |= field.path().equals("_id");
                projection.append(field.path(), 1);
            }
        }
        if (!idSelected) {
            projection.append("_id", 0);
        }
        return projection;
    }

    /** The ORDER BY clause as a sort for a find; null without one. */
    public Document getSort() {
        if (orderBy.isEmpty()) {
            return null;
        }
        Document sort = new Document();
        for (OrderItem item : orderBy) {
            sort.append(resolveOrderField(item.operand(), null), item.ascending() ? 1 : -1);
        }
        return sort;
    }

    /** The aggregation pipeline that runs the statement. */
    public List<Document> toPipeline() {
        List<Document> pipeline = new ArrayList<>();
        if (where != null) {
            pipeline.add(new Document("$match", getFilter()));
        }
        if (!isGrouped() && !distinct) {
            if (!orderBy.isEmpty()) {
                pipeline.add(new Document("$sort", getSort()));
            }
            addPaging(pipeline);
            if (!items.isEmpty()) {
                Document project = new Document();
                boolean idSelected = false;
                for (SelectItem item : items) {
                    String path = ((Field) item.operand()).path();
                    idSelected |= item.outputName().equals("_id");
                    project.append(item.outputName(), "$" + path);
                }
                if (!idSelected) {
                    project.append("_id", 0);
                }
                pipeline.add(new Document("$project", project));
            }
            return pipeline;
        }

        // group keys: GROUP BY fields, or the selected fields for DISTINCT
        List<String> keys = new ArrayList<>(groupBy);
        if (distinct && keys.isEmpty()) {
            for (SelectItem item : items) {
                if (item.operand() instanceof Field field) {
                    keys.add(field.path());
                }
            }
        }
        List<Aggregate> aggregates = new ArrayList<>();
        items.forEach(item -> SqlExpression.collectAggregates(item.operand(), aggregates));
        SqlExpression.collectAggregates(having, aggregates);
        orderBy.forEach(item -> SqlExpression.collectAggregates(item.operand(), aggregates));

        Map<String, String> keyNames = new LinkedHashMap<>();
        Document id = new Document();
        for (String key : keys) {
            String name = "k" + keyNames.size() + "_" + key.replace('.', '_').replace("$", "");
            keyNames.put(key, name);
            id.append(name, "$" + key);
        }
        Document group = new Document("_id", keys.isEmpty() ? null : id);
        for (int i = 0; i < aggregates.size(); i++) {
            group.append("a" + i, aggregates.get(i).accumulator());
        }
        pipeline.add(new Document("$group", group));

        // sets collected for DISTINCT aggregates become their sizes (COUNT), sums, averages, minimums or maximums
        Document sizes = new Document();
        for (int i = 0; i < aggregates.size(); i++) {
            Aggregate aggregate = aggregates.get(i);
            if (aggregate.distinct()) {
                sizes.append("a" + i, new Document(aggregate.countsSet() ? "$size"
                        : "$" + aggregate.function().toLowerCase(java.util.Locale.ROOT), "$a" + i));
            }
        }
        if (!sizes.isEmpty()) {
            pipeline.add(new Document("$addFields", sizes));
        }

        java.util.function.Function<Operand, String> internal = operand -> {
            if (operand instanceof Aggregate aggregate) {
                return "a" + aggregates.indexOf(aggregate);
            }
            String path = ((Field) operand).path();
            String key = keyNames.get(path);
            if (key == null) {
                // an alias of the SELECT list
                for (SelectItem item : items) {
                    if (path.equals(item.alias())) {
                        return internalName(item.operand(), aggregates, keyNames);
                    }
                }
                return "_id." + path;
            }
            return "_id." + key;
        };
        if (having != null) {
            pipeline.add(new Document("$match", SqlExpression.toFilter(having, internal)));
        }
        if (!orderBy.isEmpty()) {
            Document sort = new Document();
            for (OrderItem item : orderBy) {
                sort.append(resolveOrderField(item.operand(), internal), item.ascending() ? 1 : -1);
            }
            pipeline.add(new Document("$sort", sort));
        }
        addPaging(pipeline);

        Document project = new Document("_id", 0);
        if (items.isEmpty()) {
            keyNames.forEach((path, name) -> project.append(path, "$_id." + name));
            for (int i = 0; i < aggregates.size(); i++) {
                project.append(aggregates.get(i).label(), "$a" + i);
            }
        } else {
            for (SelectItem item : items) {
                project.append(item.outputName(), "$" + internal.apply(item.operand()));
            }
        }
        pipeline.add(new Document("$project", project));
        return pipeline;
    }

    private static String internalName(Operand operand, List<Aggregate> aggregates, Map<String, String> keyNames) {
        if (operand instanceof Aggregate aggregate) {
            return "a" + aggregates.indexOf(aggregate);
        }
        String key = keyNames.get(((Field) operand).path());
        return key == null ? "_id." + ((Field) operand).path() : "_id." + key;
    }

    /** An ORDER BY operand: a field, an alias, an aggregate or a 1-based column position. */
    private String resolveOrderField(Operand operand, java.util.function.Function<Operand, String> internal) {
        if (operand instanceof Literal literal && literal.value() instanceof Number position) {
            int index = position.intValue() - 1;
            Operand column = items.get(index).operand();
            return internal == null ? ((Field) column).path() : internal.apply(column);
        }
        if (internal != null) {
            return internal.apply(operand);
        }
        String path = ((Field) operand).path();
        for (SelectItem item : items) {
            if (path.equals(item.alias()) && item.operand() instanceof Field field) {
                return field.path();
            }
        }
        return path;
    }

    private void addPaging(List<Document> pipeline) {
        if (skip > 0) {
            pipeline.add(new Document("$skip", skip));
        }
        if (limit > 0) {
            pipeline.add(new Document("$limit", limit));
        }
    }

    @Override
    public String toString() {
        return sql;
    }
}
