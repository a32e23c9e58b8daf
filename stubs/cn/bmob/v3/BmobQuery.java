/*
 * Stand-in for Bmob's cloud SDK (cn.bmob.v3): a query on the local table store (see Bmob). All conditions of
 * one query are ANDed; or(...)/and(...) add a group of sub-queries (only their conditions count) ANDed with
 * the rest. Equality is type-aware (numbers by value, strings by text; on an array column any element), and
 * contains is a case-sensitive substring (on an array column any element). Rows are ordered, then skipped,
 * then limited (default 10).
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filters, sorts and pages rows from Bmob.readTable in memory on the store thread, whereas the
 * SDK's query is answered by Bmob's cloud service, so only the conditions and options shown here
 * take effect.
 */
public class BmobQuery<T> {

    /** Accepted for the callers' sake; the local store answers once from its files whatever the policy. */
    public enum CachePolicy {
        NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
    }

    private static final int EQUAL = 0, NOT_EQUAL = 1, CONTAINS = 2;

    private final String tableName;
    private final List<Object[]> wheres = new ArrayList<>();
    private final List<List<BmobQuery<T>>> orGroups = new ArrayList<>();
    private final List<List<BmobQuery<T>>> andGroups = new ArrayList<>();
    private String order;
    private int skip = 0;
    private int limit = 10;

    public BmobQuery() {
        this(null);
    }

    public BmobQuery(String tableName) {
        this.tableName = tableName;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        wheres.add(new Object[]{EQUAL, key, value});
        return this;
    }

    public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
        wheres.add(new Object[]{NOT_EQUAL, key, value});
        return this;
    }

    public BmobQuery<T> addWhereContains(String key, String value) {
        wheres.add(new Object[]{CONTAINS, key, value});
        return this;
    }

    public BmobQuery<T> or(List<BmobQuery<T>> queries) {
        orGroups.add(new ArrayList<>(queries));
        return this;
    }

    public BmobQuery<T> and(List<BmobQuery<T>> queries) {
        andGroups.add(new ArrayList<>(queries));
        return this;
    }

    /** "field" ascending, "-field" descending; several keys comma-separated. */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    /** Rows of this query's table, or of the table named by the simple name of the listener's type argument. */
    public void findObjects(final FindListener<T> listener) {
        final Type type = ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        final String table = tableName != null ? tableName : TypeToken.get(type).getRawType().getSimpleName();
        Bmob.run(new Bmob.Work<List<T>>() {
            @Override
            public List<T> run() throws Exception {
                Gson gson = new Gson();
                List<T> list = new ArrayList<>();
                for (JSONObject row : find(table)) {
                    list.add(gson.<T>fromJson(row.toString(), type));
                }
                return list;
            }
        }, new Bmob.Done<List<T>>() {
            @Override
            public void done(List<T> result, BmobException e) {
                listener.done(result, e);
            }
        });
    }

    public void findObjectsByTable(final QueryListener<JSONArray> listener) {
        Bmob.run(new Bmob.Work<JSONArray>() {
            @Override
            public JSONArray run() throws Exception {
                return new JSONArray(find(tableName));
            }
        }, new Bmob.Done<JSONArray>() {
            @Override
            public void done(JSONArray result, BmobException e) {
                listener.done(result, e);
            }
        });
    }

    private List<JSONObject> find(String table) throws Exception {
        JSONArray rows = Bmob.readTable(table);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (matches(row)) {
                found.add(row);
            }
        }
        if (order != null && !order.isEmpty()) {
            final String[] keys = order.split(",");
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    for (String key : keys) {
                        key = key.trim();
                        boolean desc = key.startsWith("-");
                        String field = desc ? key.substring(1) : key;
                        int c = compareCells(a.opt(field), b.opt(field));
                        if (c != 0) {
                            return desc ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        int from = Math.min(Math.max(skip, 0), found.size());
        int to = Math.min(from + Math.max(limit, 0), found.size());
        return new ArrayList<>(found.subList(from, to));
    }

    private boolean matches(JSONObject row) {
        for (Object[] where : wheres) {
            Object cell = row.opt((String) where[1]);
            int op = (Integer) where[0];
            boolean ok = op == CONTAINS ? contains(cell, (String) where[2]) : equal(cell, where[2]);
            if (op == NOT_EQUAL) {
                ok = !ok;
            }
            if (!ok) {
                return false;
            }
        }
        for (List<BmobQuery<T>> group : orGroups) {
            boolean any = group.isEmpty();
            for (BmobQuery<T> q : group) {
                any |= q.matches(row);
            }
            if (!any) {
                return false;
            }
        }
        for (List<BmobQuery<T>> group : andGroups) {
            for (BmobQuery<T> q : group) {
                if (!q.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isNull(Object cell) {
        return cell == null || cell == JSONObject.NULL;
    }

    private static boolean equal(Object cell, Object value) {
        if (cell instanceof JSONArray) {
            JSONArray array = (JSONArray) cell;
            for (int i = 0; i < array.length(); i++) {
                if (equal(array.opt(i), value)) {
                    return true;
                }
            }
            return false;
        }
        if (isNull(cell) || value == null) {
            return isNull(cell) && value == null;
        }
        if (cell instanceof Number && value instanceof Number) {
            return ((Number) cell).doubleValue() == ((Number) value).doubleValue();
        }
        return cell.equals(value);
    }

    private static boolean contains(Object cell, String value) {
        if (cell instanceof JSONArray) {
            JSONArray array = (JSONArray) cell;
            for (int i = 0; i < array.length(); i++) {
                if (contains(array.opt(i), value)) {
                    return true;
                }
            }
            return false;
        }
        return cell instanceof String && value != null && ((String) cell).contains(value);
    }

    /** Missing values lowest, numbers by value, anything else by its text. */
    private static int compareCells(Object a, Object b) {
        if (isNull(a) || isNull(b)) {
            return isNull(a) == isNull(b) ? 0 : (isNull(a) ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
