/*
 * Stand-in for the app's backend: its data. Tables of JSON rows in memory, seeded from seed.json beside
 * this file, and the generic list query the app's list calls send (filters, sorts[0], page/pageSize).
 */
package com.quamerio.ope.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Data {

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern DAY = Pattern.compile("^\\$d([+-]?\\d+) (\\d\\d:\\d\\d:\\d\\d)$");
    private static final Pattern MINUTES = Pattern.compile("^\\$m([+-]?\\d+)$");
    private static final Pattern FILTER = Pattern.compile("^filters\\[(\\d+)]\\.(key|opr|values\\[(\\d+)])$");

    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();

    List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    JSONObject find(String table, String key, String value) {
        for (JSONObject row : table(table)) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    String nextId(String table, String key) {
        long max = 0;
        for (JSONObject row : table(table)) {
            try {
                max = Math.max(max, Long.parseLong(row.optString(key)));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    /** Loads seed.json: each key a table; "$dN HH:mm:ss" and "$mN" are times relative to today/now; "tracks" become "locations". */
    void load() throws IOException, JSONException {
        tables.clear();
        InputStream in = Data.class.getResourceAsStream("seed.json");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        while ((len = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, len);
        }
        in.close();
        JSONObject seed = (JSONObject) resolve(new JSONObject(new String(buffer.toByteArray(), "UTF-8")));
        Iterator<String> names = seed.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONArray rows = seed.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                if (name.equals("tracks")) {
                    track(rows.getJSONObject(i));
                } else {
                    table(name).add(rows.getJSONObject(i));
                }
            }
        }
    }

    private void track(JSONObject t) throws JSONException {
        long start = parse(t.getString("start"));
        for (int i = 0; i < t.getInt("count"); i++) {
            table("locations").add(new JSONObject()
                    .put("bikeid", t.getString("bikeid"))
                    .put("lat", t.getDouble("lat") + i * t.getDouble("dlat"))
                    .put("lng", t.getDouble("lng") + i * t.getDouble("dlng"))
                    .put("locationtime", format(start + i * t.getLong("step") * 60000L)));
        }
    }

    private static Object resolve(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            List<String> names = new ArrayList<>();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
            for (String key : names) {
                object.put(key, resolve(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolve(array.get(i)));
            }
        } else if (value instanceof String) {
            Matcher day = DAY.matcher((String) value);
            if (day.matches()) {
                return day(Integer.parseInt(day.group(1).replace("+", ""))) + " " + day.group(2);
            }
            Matcher minutes = MINUTES.matcher((String) value);
            if (minutes.matches()) {
                return format(System.currentTimeMillis() + Long.parseLong(minutes.group(1).replace("+", "")) * 60000L);
            }
        }
        return value;
    }

    static String format(long millis) {
        return new SimpleDateFormat(TIME, Locale.CHINA).format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    /** "yyyy-MM-dd" of today plus offset days. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    /** Millis of "yyyy-MM-dd[ HH:mm:ss]", or -1. */
    static long parse(String time) {
        try {
            return new SimpleDateFormat(time.length() > 10 ? TIME : "yyyy-MM-dd", Locale.CHINA).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    /** Numbers compare as numbers, everything else (times included) as text. */
    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** The list query: filters[i].key/opr/values[j] (indexes may be sparse), sorts[0].key/value, page/pageSize; answers {rows, total}. */
    static JSONObject query(List<JSONObject> source, Map<String, String> params) throws JSONException {
        Map<Integer, String[]> filters = new TreeMap<>();
        Map<Integer, Map<Integer, String>> values = new TreeMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            Matcher m = FILTER.matcher(param.getKey());
            if (!m.matches()) {
                continue;
            }
            int i = Integer.parseInt(m.group(1));
            if (!filters.containsKey(i)) {
                filters.put(i, new String[]{"", "EQ"});
                values.put(i, new TreeMap<Integer, String>());
            }
            if (m.group(2).equals("key")) {
                filters.get(i)[0] = param.getValue();
            } else if (m.group(2).equals("opr")) {
                filters.get(i)[1] = param.getValue().toUpperCase(Locale.ROOT);
            } else {
                values.get(i).put(Integer.parseInt(m.group(3)), param.getValue());
            }
        }
        final String sortKey = params.get("sorts[0].key");
        String order = params.containsKey("sorts[0].value") ? params.get("sorts[0].value") : params.get("sorts[0].order");
        boolean keyset = false;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : source) {
            boolean keep = true;
            for (Map.Entry<Integer, String[]> filter : filters.entrySet()) {
                String key = filter.getValue()[0];
                String opr = filter.getValue()[1];
                keep &= key.isEmpty() || matches(row.optString(key), opr, new ArrayList<>(values.get(filter.getKey()).values()));
                keyset |= key.equals(sortKey) && (opr.equals("LT") || opr.equals("GT"));
            }
            if (keep) {
                rows.add(row);
            }
        }
        if (sortKey != null && !sortKey.isEmpty()) {
            Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Data.compare(a.optString(sortKey), b.optString(sortKey));
                }
            };
            Collections.sort(rows, "DESC".equalsIgnoreCase(order) ? Collections.reverseOrder(comparator) : comparator);
        }
        int page = number(params.get("page"), 1);
        int size = number(params.get("pageSize"), 20);
        // Keyset paging (createtime LT <last row's>): the filter already skips the earlier pages.
        int from = keyset ? 0 : Math.max(page - 1, 0) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + size; i++) {
            out.put(rows.get(i));
        }
        return new JSONObject().put("rows", out).put("total", rows.size());
    }

    private static boolean matches(String value, String opr, List<String> values) {
        String first = values.isEmpty() ? "" : values.get(0);
        switch (opr) {
            case "LIKE":
                return value.contains(first.replace("%", ""));
            case "IN":
                return values.contains(value);
            case "NEQ":
                return !value.equals(first);
            case "GT":
                return compare(value, first) > 0;
            case "GTEQ":
                return compare(value, first) >= 0;
            case "LT":
                return compare(value, first) < 0;
            case "LTEQ":
                return compare(value, first) <= 0;
            default:
                return value.equals(first);
        }
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }
}
