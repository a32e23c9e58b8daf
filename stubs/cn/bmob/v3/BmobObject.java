/*
 * Stand-in for Bmob's cloud SDK (cn.bmob.v3): a row of the local table store (see Bmob), kept in the table
 * named by the subclass's simple name. The object's fields are its columns, written as Gson writes them, so
 * every field here is plain or transient and the object survives Gson round-trips.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BmobObject implements Serializable {
    private String objectId;
    private String createdAt;
    private String updatedAt;
    /** Values set through setValue since the last save/update; written over the fields' own values. */
    private transient Map<String, Object> changes;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setValue(String key, Object value) {
        if (changes == null) {
            changes = new HashMap<>();
        }
        changes.put(key, value);
    }

    /** The columns to write, taken now on the caller's thread. */
    private String columns() {
        Gson gson = new Gson();
        JsonObject tree = gson.toJsonTree(this).getAsJsonObject();
        if (changes != null) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                tree.add(change.getKey(), gson.toJsonTree(change.getValue()));
            }
            changes = null;
        }
        return tree.toString();
    }

    /** Adds this object as a new row with a new objectId and times; the listener gets the objectId. */
    public void save(final SaveListener<String> listener) {
        final String table = getClass().getSimpleName();
        final String columns = columns();
        Bmob.run(new Bmob.Work<JSONObject>() {
            @Override
            public JSONObject run() throws Exception {
                JSONObject row = new JSONObject(columns);
                String time = Bmob.now();
                row.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
                row.put("createdAt", time);
                row.put("updatedAt", time);
                JSONArray rows = Bmob.readTable(table);
                rows.put(row);
                Bmob.writeTable(table, rows);
                return row;
            }
        }, new Bmob.Done<JSONObject>() {
            @Override
            public void done(JSONObject row, BmobException e) {
                if (e == null) {
                    objectId = row.optString("objectId");
                    createdAt = row.optString("createdAt");
                    updatedAt = row.optString("updatedAt");
                }
                if (listener != null) {
                    listener.done(e == null ? objectId : null, e);
                }
            }
        });
    }

    /** Writes this object's columns over the row with its objectId. */
    public void update(final UpdateListener listener) {
        final String table = getClass().getSimpleName();
        final String id = objectId;
        final String columns = columns();
        Bmob.run(new Bmob.Work<String>() {
            @Override
            public String run() throws Exception {
                JSONArray rows = Bmob.readTable(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (id != null && id.equals(row.optString("objectId"))) {
                        JSONObject values = new JSONObject(columns);
                        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            row.put(key, values.get(key));
                        }
                        row.put("updatedAt", Bmob.now());
                        Bmob.writeTable(table, rows);
                        return row.getString("updatedAt");
                    }
                }
                throw new BmobException(BmobException.OBJECT_NOT_FOUND, "no row in " + table + " with objectId " + id);
            }
        }, new Bmob.Done<String>() {
            @Override
            public void done(String time, BmobException e) {
                if (e == null) {
                    updatedAt = time;
                }
                if (listener != null) {
                    listener.done(e);
                }
            }
        });
    }
}
