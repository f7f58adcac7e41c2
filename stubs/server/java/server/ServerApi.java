// Stand-in for the app's server (which cannot be had): the /api/<name> endpoints of
// ../shared/API.md. It keeps users, settings, diaries, items, points and device-change codes in
// memory and answers from them and from the small data files in resources/server/.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ServerApi {
    /** Codes a diary stores (1, 2, 4, 8; best to worst). */
    static final String[] CODES = {"skinConditionCode", "physiologyCode", "stressCode", "alcoholCode", "sleepCode",
            "defecationCode", "sportsCode", "eatCode", "skinStateCode", "skincareCode", "cosmeCode",
            "bodyConditionCode", "sweatCode"};
    /** Body part keys as the app sends them (part_xxx); answered as partXxx. */
    static final String[] PARTS = {"forehead", "eye", "nose", "cheek", "mouth", "lip", "front_scalp", "neck",
            "shoulder", "chest", "arm", "elbow", "wrist", "abdomen", "thigh", "shin", "ankle", "back_scalp", "back",
            "waist", "hip", "knee", "sole"};
    /** Diary item settings, in app.data.PreferenceDefaults order. */
    static final String[] ENABLED = {"physiologyEnabled", "stressEnabled", "alcoholEnabled", "sleepEnabled",
            "defecationEnabled", "sportsEnabled", "eatEnabled", "skinStateEnabled", "skincareEnabled", "cosmeEnabled",
            "bodyConditionEnabled", "sweatEnabled"};
    /** The series of DiaryChartModel; each is read from the diaries' "<name>Code". */
    static final String[] GRAPH = {"skinCondition", "stress", "sleep", "sports", "alcohol", "physiology", "defecation",
            "skincare", "bodyCondition", "eat", "cosme", "sweat", "roughSkin", "uv", "pollen"};
    static final String[] INT_SETTINGS = {"remindDiaryPushEnableCode", "remindCarePushEnableCode", "weatherFbEnableCode",
            "seasonPushEnableCode", "roughSkinFbEnableCode", "genderCode", "faceSkinSensitiveCode",
            "bodySkinSensitiveCode", "scalpSkinSensitiveCode"};
    static final String[] TEXT_SETTINGS = {"birthday", "useCurelProductKindCodes"};

    static final int POINT_LOGIN = 5;
    static final int POINT_DIARY = 10;
    /** Points per level; levels run from 1 to MAX_LEVEL. */
    static final int LEVEL_STEP = 50;
    static final int MAX_LEVEL = 6;
    static final long DEVICE_CODE_LIFETIME = 24L * 60 * 60 * 1000;

    /** An answer that is not 200: code and JSON body. */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String errorCode;

        Failure(int code, String errorCode) {
            super("HTTP " + code);
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    static class Diary {
        final JSONObject record = new JSONObject();
        final JSONObject parts = new JSONObject();
        final List<Integer[]> items = new ArrayList<>();
    }

    static class User {
        int id;
        String token;
        String makeUserDt;
        String lastUpdate;
        final Map<String, Object> settings = new HashMap<>();
        final List<Integer> areaIds = new ArrayList<>();
        final Map<String, Boolean> enabled = new HashMap<>();
        List<JSONObject> userItems = new ArrayList<>();
        final TreeMap<String, Diary> diaries = new TreeMap<>();
        int totalPoint;
        final List<JSONObject> pointHistories = new ArrayList<>();
        final Set<String> grantedDiaryDates = new HashSet<>();
        String lastLoginGrant;
        final Set<Integer> seenEvents = new HashSet<>();
    }

    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Object[]> deviceCodes = new HashMap<>();
    private int nextUserId = 1;
    private int nextDiaryId = 1;
    private int nextOriginalItemId = 1;

    private final JSONObject areasData;
    private final JSONObject master;
    private final JSONObject forecasts;
    private final JSONArray events;
    private final JSONArray janCodes;
    private final String startTime;

    ServerApi(String base) {
        this.base = base;
        areasData = load("areas.json");
        master = load("master.json");
        forecasts = load("forecasts.json");
        events = load("events.json").optJSONArray("events");
        janCodes = load("jan_codes.json").optJSONArray("janCodes");
        startTime = format(new Date(), "yyyy/MM/dd HH:mm:ss");
    }

    private static JSONObject load(String name) {
        try (InputStream in = ServerApi.class.getResourceAsStream("/server/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing data file server/" + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read server/" + name, e);
        }
    }

    /** Answers one endpoint; throws Failure for a non-200 answer. */
    synchronized JSONObject handle(String name, Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("status", "success");
        switch (name) {
            case "user_create":
                userCreate(p, r);
                return r;
            case "prefecture":
                prefectures(r);
                return done(r, null);
            case "area":
                area(p, r);
                return done(r, null);
            case "device_change_exec":
                deviceChangeExec(p, r);
                return done(r, null);
        }
        User u = auth(p);
        switch (name) {
            case "user_setting": userSetting(u, r); break;
            case "user_setting_update": userSettingUpdate(u, p); break;
            case "diary_item_settings": for (String k : ENABLED) r.put(k, String.valueOf(enabled(u, k))); break;
            case "diary_item_settings_update": itemSettingsUpdate(u, p); break;
            case "diary_detail": diaryDetail(u, date(p, "createDate"), r); break;
            case "diary_item_create": diaryItemCreate(u, p, r); break;
            case "diary_update": diaryUpdate(u, p, r); break;
            case "diary_list": diaryList(u, p, r); break;
            case "diary_graph": diaryGraph(u, r); break;
            case "weather": weather(u, r); break;
            case "point": points(u, r); break;
            case "login_point": loginPoint(u, r); break;
            case "event": event(u, r); break;
            case "jan_code": janCode(r); break;
            case "device_change_create": deviceChangeCreate(u, r); break;
            default: throw new Failure(404, null);
        }
        return done(r, u);
    }

    /** Every answer carries lastUpdateDateTime, the update key the app caches answers under. */
    private JSONObject done(JSONObject r, User u) throws JSONException {
        if (!r.has("lastUpdateDateTime")) {
            r.put("lastUpdateDateTime", u != null && u.lastUpdate != null ? u.lastUpdate : startTime);
        }
        return r;
    }

    private User auth(Map<String, String> p) {
        User u = users.get(toInt(p.get("userId")));
        if (u == null || !u.token.equals(p.get("token"))) {
            throw new Failure(403, null);
        }
        return u;
    }

    private void touch(User u) {
        u.lastUpdate = format(new Date(), "yyyy/MM/dd HH:mm:ss");
    }

    // ---- users and settings ------------------------------------------------------------------

    synchronized User newUser() {
        User u = new User();
        u.id = nextUserId++;
        u.token = newToken(32);
        u.makeUserDt = format(new Date(), "yyyy/MM/dd");
        for (String k : new String[] {"remindDiaryPushEnableCode", "remindCarePushEnableCode", "weatherFbEnableCode",
                "seasonPushEnableCode", "roughSkinFbEnableCode"}) {
            u.settings.put(k, 1);
        }
        touch(u);
        users.put(u.id, u);
        return u;
    }

    private void userCreate(Map<String, String> p, JSONObject r) throws JSONException {
        List<Integer> areas = areasFrom(p);
        if (areas != null) {
            for (Integer id : areas) {
                if (id == null || findArea(id) == null) {
                    throw new Failure(400, "10102001");
                }
            }
        }
        User u = newUser();
        if (areas != null) {
            u.areaIds.addAll(areas);
        }
        storeSettings(u, p);
        r.put("userId", u.id);
        r.put("token", u.token);
    }

    private void storeSettings(User u, Map<String, String> p) {
        for (String k : INT_SETTINGS) {
            if (p.containsKey(k)) {
                u.settings.put(k, toInt(p.get(k)));
            }
        }
        for (String k : TEXT_SETTINGS) {
            if (p.containsKey(k)) {
                u.settings.put(k, empty(p.get(k)) ? null : p.get(k));
            }
        }
    }

    /** areaId<n>/areaSortNo<n> (n from 1) in sort order, or null when none is sent. */
    private static List<Integer> areasFrom(Map<String, String> p) {
        TreeMap<Integer, Integer> sorted = new TreeMap<>();
        for (int n = 1; p.containsKey("areaId" + n); n++) {
            Integer sort = toInt(p.get("areaSortNo" + n));
            sorted.put(sort != null ? sort : n, toInt(p.get("areaId" + n)));
        }
        return sorted.isEmpty() ? null : new ArrayList<>(sorted.values());
    }

    private void userSetting(User u, JSONObject r) throws JSONException {
        for (String k : INT_SETTINGS) {
            r.put(k, orNull(u.settings.get(k)));
        }
        for (String k : TEXT_SETTINGS) {
            r.put(k, orNull(u.settings.get(k)));
        }
        JSONArray areas = new JSONArray();
        for (int i = 0; i < u.areaIds.size(); i++) {
            JSONObject area = findArea(u.areaIds.get(i));
            areas.put(new JSONObject().put("areaId", u.areaIds.get(i))
                    .put("areaName", area != null ? area.getString("areaName") : JSONObject.NULL)
                    .put("areaSortNo", i + 1));
        }
        r.put("areas", areas);
    }

    private void userSettingUpdate(User u, Map<String, String> p) {
        List<Integer> areas = areasFrom(p);
        if (areas != null) {
            for (Integer id : areas) {
                if (id == null || findArea(id) == null) {
                    throw new Failure(400, "10102001");
                }
            }
            u.areaIds.clear();
            u.areaIds.addAll(areas);
        }
        storeSettings(u, p);
        touch(u);
    }

    private static boolean enabled(User u, String key) {
        Boolean b = u.enabled.get(key);
        return b == null || b;
    }

    private void itemSettingsUpdate(User u, Map<String, String> p) {
        for (String k : ENABLED) {
            if (p.containsKey(k)) {
                u.enabled.put(k, "true".equals(p.get(k)));
            }
        }
        touch(u);
    }

    // ---- areas and weather ---------------------------------------------------------------------

    private void prefectures(JSONObject r) throws JSONException {
        JSONArray regions = new JSONArray();
        JSONArray src = areasData.getJSONArray("regions");
        for (int i = 0; i < src.length(); i++) {
            JSONObject region = src.getJSONObject(i);
            JSONArray prefs = new JSONArray();
            JSONArray srcPrefs = region.getJSONArray("prefectures");
            for (int j = 0; j < srcPrefs.length(); j++) {
                JSONObject pref = srcPrefs.getJSONObject(j);
                prefs.put(new JSONObject().put("prefectureId", pref.getInt("prefectureId"))
                        .put("prefectureName", pref.getString("prefectureName")));
            }
            regions.put(new JSONObject().put("regionId", region.getInt("regionId"))
                    .put("regionName", region.getString("regionName")).put("prefectures", prefs));
        }
        r.put("regions", regions);
    }

    /** Prefectures of the data file, each with its areas. */
    private List<JSONObject> allPrefectures() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray regions = areasData.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONArray prefs = regions.getJSONObject(i).getJSONArray("prefectures");
            for (int j = 0; j < prefs.length(); j++) {
                list.add(prefs.getJSONObject(j));
            }
        }
        return list;
    }

    private void area(Map<String, String> p, JSONObject r) throws JSONException {
        Integer id = toInt(p.get("prefectureId"));
        for (JSONObject pref : allPrefectures()) {
            if (id != null && pref.getInt("prefectureId") == id) {
                r.put("prefectureId", id);
                r.put("prefectureName", pref.getString("prefectureName"));
                r.put("areas", new JSONArray(pref.getJSONArray("areas").toString()));
                return;
            }
        }
        throw new Failure(400, "10103001");
    }

    private JSONObject findArea(int areaId) {
        try {
            for (JSONObject pref : allPrefectures()) {
                JSONArray areas = pref.getJSONArray("areas");
                for (int i = 0; i < areas.length(); i++) {
                    if (areas.getJSONObject(i).getInt("areaId") == areaId) {
                        return areas.getJSONObject(i);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The area's weather on a day: forecast entry i is today + i; other days take the same cycle. */
    private JSONObject weatherFor(int areaId, Calendar day) throws JSONException {
        JSONArray list = forecasts.getJSONObject("areas").optJSONArray(String.valueOf(areaId));
        if (list == null || list.length() == 0) {
            return null;
        }
        int offset = (int) Math.floorMod(daysBetween(today(), day), (long) list.length());
        JSONArray values = list.getJSONArray(offset);
        JSONArray fields = forecasts.getJSONArray("fields");
        JSONObject w = new JSONObject();
        w.put("targetDate", format(day.getTime(), "yyyy/MM/dd"));
        for (int i = 0; i < fields.length(); i++) {
            w.put(fields.getString(i), values.getInt(i));
        }
        return w;
    }

    private void weather(User u, JSONObject r) throws JSONException {
        JSONArray areas = new JSONArray();
        for (Integer areaId : u.areaIds) {
            JSONObject area = findArea(areaId);
            if (area == null) {
                continue;
            }
            JSONArray weathers = new JSONArray();
            Calendar day = today();
            for (int i = 0; i < 7; i++) {
                JSONObject w = weatherFor(areaId, day);
                if (w != null) {
                    weathers.put(w);
                }
                day.add(Calendar.DATE, 1);
            }
            areas.put(new JSONObject().put("areaName", area.getString("areaName"))
                    .put("amedasUrl", base + "/web/amedas/" + areaId + "/").put("weathers", weathers));
        }
        r.put("areas", areas);
    }

    // ---- diaries -------------------------------------------------------------------------------

    /** DailyRecord fields of a day: the stored diary, or weather only for a past day without one. */
    private JSONObject dayRecord(User u, Calendar day) throws JSONException {
        String date = format(day.getTime(), "yyyy/MM/dd");
        Diary d = u.diaries.get(date);
        JSONObject r = new JSONObject();
        r.put("targetDate", date);
        boolean future = day.after(today());
        r.put("isFutureDate", future);
        r.put("isExistsDiary", d != null);
        if (d != null) {
            for (String k : names(d.record)) {
                r.put(k, d.record.get(k));
            }
        } else {
            r.put("diaryId", JSONObject.NULL);
            r.put("createDate", JSONObject.NULL);
            for (String k : CODES) {
                r.put(k, JSONObject.NULL);
            }
            r.put("skinMemo", JSONObject.NULL);
            if (!future && !u.areaIds.isEmpty()) {
                putWeather(r, u.areaIds.get(0), day);
            }
        }
        return r;
    }

    private void putWeather(JSONObject r, int areaId, Calendar day) throws JSONException {
        JSONObject area = findArea(areaId);
        JSONObject w = weatherFor(areaId, day);
        if (area == null || w == null) {
            return;
        }
        r.put("areaId", areaId);
        r.put("areaName", area.getString("areaName"));
        for (String k : names(w)) {
            if (!"targetDate".equals(k)) {
                r.put(k, w.get(k));
            }
        }
    }

    private void diaryDetail(User u, Calendar day, JSONObject r) throws JSONException {
        JSONObject rec = dayRecord(u, day);
        for (String k : names(rec)) {
            r.put(k, rec.get(k));
        }
        Diary d = u.diaries.get(rec.getString("targetDate"));
        for (String part : PARTS) {
            r.put(camel(part), d != null ? d.parts.getInt(camel(part)) : 0);
        }
        JSONArray diaryItems = new JSONArray();
        if (d != null) {
            for (Integer[] item : d.items) {
                diaryItems.put(diaryItem(u, item));
            }
        }
        r.put("diaryItems", diaryItems);
        r.put("userItems", new JSONArray(u.userItems));
        Calendar prev = (Calendar) day.clone();
        prev.add(Calendar.DATE, -1);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        r.put("prevDate", format(prev.getTime(), "yyyy/MM/dd"));
        r.put("nextDate", next.after(today()) ? JSONObject.NULL : format(next.getTime(), "yyyy/MM/dd"));
        r.put("establishedBrands", new JSONArray(master.getJSONArray("brands").toString()));
        JSONArray categories = new JSONArray(master.getJSONArray("categories").toString());
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            c.put("categoryUrl", base + "/web/product/category/" + c.getInt("categoryId") + "/");
        }
        r.put("establishedCategories", categories);
        JSONArray items = new JSONArray(master.getJSONArray("items").toString());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("itemUrl", itemUrl(item.getInt("established_itemId")));
        }
        r.put("establishedItems", items);
    }

    private String itemUrl(int establishedItemId) {
        return base + "/web/product/item/" + establishedItemId + "/";
    }

    /** A diary item as a user item: an original item takes its names from the user's items. */
    private static JSONObject diaryItem(User u, Integer[] item) throws JSONException {
        if (item[1] != null) {
            for (JSONObject userItem : u.userItems) {
                if (item[1].equals(userItem.opt("original_itemId"))) {
                    return new JSONObject(userItem.toString());
                }
            }
        }
        return userItem(item[0], item[1], null, null, null, null);
    }

    private static JSONObject userItem(Integer est, Integer org, String category, String brand, String series,
                                       String item) throws JSONException {
        return new JSONObject().put("established_itemId", orNull(est)).put("original_itemId", orNull(org))
                .put("categoryName", orNull(category)).put("brandName", orNull(brand))
                .put("seriesName", orNull(series)).put("itemName", orNull(item));
    }

    /** Replaces the user's items by the sent list (earlier original items kept); "-1" original ids get new numbers. */
    private void diaryItemCreate(User u, Map<String, String> p, JSONObject r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; ; i++) {
            String prefix = "user_items[" + i + "]";
            if (!p.containsKey(prefix + "[established_itemId]") && !p.containsKey(prefix + "[original_itemId]")) {
                break;
            }
            Integer org = toInt(p.get(prefix + "[original_itemId]"));
            if (org != null && org < 0) {
                org = nextOriginalItemId++;
            }
            list.add(userItem(toInt(p.get(prefix + "[established_itemId]")), org, text(p, prefix + "[categoryName]"),
                    text(p, prefix + "[brandName]"), text(p, prefix + "[seriesName]"), text(p, prefix + "[itemName]")));
        }
        r.put("user_items", new JSONArray(list));
        // Original items the list leaves out stay the user's, so older diaries keep their names.
        for (JSONObject old : u.userItems) {
            boolean sent = old.isNull("original_itemId");
            for (JSONObject item : list) {
                sent |= old.get("original_itemId").equals(item.opt("original_itemId"));
            }
            if (!sent) {
                list.add(old);
            }
        }
        u.userItems = list;
        touch(u);
    }

    private void diaryUpdate(User u, Map<String, String> p, JSONObject r) throws JSONException {
        Calendar day = date(p, "createDate");
        String date = format(day.getTime(), "yyyy/MM/dd");
        Diary old = u.diaries.get(date);
        Diary d = new Diary();
        d.record.put("diaryId", old != null ? old.record.getInt("diaryId") : nextDiaryId++);
        d.record.put("createDate", date);
        for (String k : CODES) {
            d.record.put(k, orNull(toInt(p.get(k))));
        }
        d.record.put("skinMemo", p.containsKey("skinMemo") ? p.get("skinMemo") : "");
        for (String part : PARTS) {
            Integer v = toInt(p.get("part_" + part));
            d.parts.put(camel(part), v != null ? v : 0);
        }
        for (int i = 0; ; i++) {
            String est = p.get("diary_items[" + i + "][established_itemId]");
            String org = p.get("diary_items[" + i + "][original_itemId]");
            if (est == null && org == null) {
                break;
            }
            d.items.add(new Integer[] {toInt(est), toInt(org)});
        }
        if (!u.areaIds.isEmpty()) {
            putWeather(d.record, u.areaIds.get(0), day);
        }
        u.diaries.put(date, d);
        touch(u);
        r.put("isExistsDiary", true);
        if (u.grantedDiaryDates.add(date)) {
            grant(u, 2, POINT_DIARY, r);
        } else {
            noGrant(u, r);
        }
    }

    private void diaryList(User u, Map<String, String> p, JSONObject r) throws JSONException {
        Calendar day = parse(p.get("targetMonth"), "yyyy/MM");
        int month = day.get(Calendar.MONTH);
        JSONArray diaries = new JSONArray();
        while (day.get(Calendar.MONTH) == month) {
            diaries.put(dayRecord(u, day));
            day.add(Calendar.DATE, 1);
        }
        r.put("diaries", diaries);
        for (String k : ENABLED) {
            r.put(k, enabled(u, k));
        }
    }

    private void diaryGraph(User u, JSONObject r) throws JSONException {
        for (String key : GRAPH) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Diary> e : u.diaries.entrySet()) {
                Object v = e.getValue().record.opt(key + "Code");
                if (v instanceof Integer) {
                    sb.append(sb.length() > 0 ? " " : "").append(e.getKey().replace("/", "")).append('=').append(v);
                }
            }
            r.put(key, sb.toString());
        }
        for (String k : ENABLED) {
            r.put(k, enabled(u, k));
        }
        r.put("areasetting", !u.areaIds.isEmpty());
    }

    // ---- points and events ---------------------------------------------------------------------

    private static int level(int total) {
        return Math.min(MAX_LEVEL, total / LEVEL_STEP + 1);
    }

    /**
     * Adds points and tells the pattern: 1 points, 2 next level, 3 points at the top level,
     * 4 the top level reached.
     */
    private void grant(User u, int grantType, int points, JSONObject r) throws JSONException {
        int before = level(u.totalPoint);
        u.totalPoint += points;
        int after = level(u.totalPoint);
        u.pointHistories.add(0, new JSONObject().put("grantDate", format(new Date(), "yyyy/MM/dd"))
                .put("grantType", grantType).put("userPoint", points));
        int pattern = after > before ? (after == MAX_LEVEL ? 4 : 2) : (after == MAX_LEVEL ? 3 : 1);
        r.put("pntGetPattern", pattern);
        r.put("currentLevel", after);
        r.put("directApplicationUrl", base + "/web/present_application/?level=" + after);
    }

    private void noGrant(User u, JSONObject r) throws JSONException {
        r.put("pntGetPattern", 0);
        r.put("currentLevel", level(u.totalPoint));
        r.put("directApplicationUrl", "");
    }

    private void loginPoint(User u, JSONObject r) throws JSONException {
        String today = format(new Date(), "yyyy/MM/dd");
        if (today.equals(u.lastLoginGrant)) {
            noGrant(u, r);
        } else {
            u.lastLoginGrant = today;
            touch(u);
            grant(u, 1, POINT_LOGIN, r);
        }
    }

    private void points(User u, JSONObject r) throws JSONException {
        int level = level(u.totalPoint);
        boolean top = level == MAX_LEVEL;
        int inLevel = top ? LEVEL_STEP : u.totalPoint % LEVEL_STEP;
        r.put("currentLevel", level);
        r.put("totalPoint", u.totalPoint);
        r.put("remainingPoint", LEVEL_STEP - inLevel);
        r.put("progressRate", inLevel * 100 / LEVEL_STEP);
        r.put("pointListURL", base + "/web/points/");
        r.put("pointApplicationURL", base + "/web/present_application/");
        r.put("pointHistories", new JSONArray(u.pointHistories));
    }

    private void event(User u, JSONObject r) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (u.seenEvents.add(e.getInt("eventId"))) {
                r.put("eventId", e.getInt("eventId"));
                r.put("eventUrl", base + "/web/event/" + e.getString("page") + "/");
                return;
            }
        }
        r.put("eventId", JSONObject.NULL);
        r.put("eventUrl", JSONObject.NULL);
    }

    private void janCode(JSONObject r) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < janCodes.length(); i++) {
            JSONObject j = janCodes.getJSONObject(i);
            list.put(new JSONObject().put("jan", j.getString("jan"))
                    .put("productUrl", itemUrl(j.getInt("established_itemId"))));
        }
        r.put("janUrl", list);
    }

    // ---- device change -------------------------------------------------------------------------

    private void deviceChangeCreate(User u, JSONObject r) throws JSONException {
        String code = newToken(10).toUpperCase(Locale.ROOT);
        Date now = new Date();
        deviceCodes.put(code, new Object[] {u.id, now.getTime()});
        r.put("deviceChangeCode", code);
        r.put("createDatetime", format(now, "yyyy/MM/dd HH:mm:ss"));
    }

    /** A valid code moves the account: a new token, the old device's one stops working. */
    private void deviceChangeExec(Map<String, String> p, JSONObject r) throws JSONException {
        Object[] entry = deviceCodes.remove(String.valueOf(p.get("deviceChangeCode")));
        User u = entry == null || System.currentTimeMillis() - (Long) entry[1] > DEVICE_CODE_LIFETIME
                ? null : users.get((Integer) entry[0]);
        if (u == null) {
            r.put("userId", JSONObject.NULL);
            r.put("token", JSONObject.NULL);
            r.put("makeUserDt", JSONObject.NULL);
            return;
        }
        u.token = newToken(32);
        touch(u);
        r.put("userId", u.id);
        r.put("token", u.token);
        r.put("makeUserDt", u.makeUserDt);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private String newToken(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static List<String> names(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    /** "front_scalp" -> "partFrontScalp". */
    static String camel(String part) {
        StringBuilder sb = new StringBuilder("part");
        for (String w : part.split("_")) {
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String text(Map<String, String> p, String key) {
        return empty(p.get(key)) ? null : p.get(key);
    }

    private static Object orNull(Object o) {
        return o != null ? o : JSONObject.NULL;
    }

    static Integer toInt(String s) {
        try {
            return empty(s) ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    private static Calendar date(Map<String, String> p, String key) {
        return parse(p.get(key), "yyyy/MM/dd");
    }

    private static Calendar parse(String text, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(text));
            return c;
        } catch (Exception e) {
            throw new Failure(400, "10100001");
        }
    }

    private static Calendar today() {
        return parse(format(new Date(), "yyyy/MM/dd"), "yyyy/MM/dd");
    }

    private static long daysBetween(Calendar from, Calendar to) {
        return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }
}
