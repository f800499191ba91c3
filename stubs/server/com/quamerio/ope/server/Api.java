/*
 * Stand-in for the app's backend: the calls it serves. /android/appcustomer/<name>.json answers
 * {status, msg, errorcode, result}; the older paths answer {code_id, msg, ...}; /bcoadbin/, APKs and
 * uploaded photos are files. Calls other than sign-in and open/ need a signed-in session (errorcode 60001).
 */
package com.quamerio.ope.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

class Api {

    private static final String PREFIX = "/android/appcustomer/";
    private static final List<String> SIGN_IN = Arrays.asList("user/sendSMS", "user/smsLogin", "user/login",
            "user/quickLogin", "user/modifyPassword");
    private static final String RENTING = "RENTING";

    private final BackendServer server;
    private final Data data;
    private final Random random = new Random();
    private Map<String, String> p;
    private BackendServer.Session s;

    /** A refused call: its message goes back with status "0" (code_id "e1"). */
    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    Api(BackendServer server) {
        this.server = server;
        this.data = server.data;
    }

    /** The answer to one call (JSONObject or Raw), or null for an unknown path. */
    Object call(String path, Map<String, String> params, BackendServer.Session session) throws Exception {
        p = params;
        s = session;
        if (path.startsWith(PREFIX) && path.endsWith(".json")) {
            String name = path.substring(PREFIX.length(), path.length() - 5);
            if (!SIGN_IN.contains(name) && !name.startsWith("open/") && user() == null) {
                return new JSONObject().put("status", "0").put("msg", "请先登录").put("errorcode", "60001");
            }
            try {
                return a(name);
            } catch (Fail f) {
                return new JSONObject().put("status", "0").put("msg", f.getMessage()).put("errorcode", "");
            }
        }
        if (path.matches("/(getSuggestion|agencyPayOrder|getVerifyInfo|confirmPriority|rejectPriority)")) {
            if (user() == null) {
                return new JSONObject().put("code_id", "e2").put("msg", "请先登录");
            }
            try {
                return b(path.substring(1));
            } catch (Fail f) {
                return new JSONObject().put("code_id", "e1").put("msg", f.getMessage());
            }
        }
        return file(path);
    }

    private JSONObject a(String name) throws JSONException {
        JSONObject row;
        switch (name) {
            // Sign-in, account, agency
            case "user/sendSMS":
                String tel = p("tel");
                if (!tel.matches("\\d{11}")) {
                    throw new Fail("请输入正确的手机号");
                }
                if (data.find("users", "tel", tel) == null) {
                    throw new Fail("该手机号未注册");
                }
                s.tel = tel;
                s.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                server.smsCodes.put(tel, s.code);
                return ok(null).put("msg", "验证码已发送").put("identifying_code", s.code);
            case "user/smsLogin":
                checkCode(s.tel);
                return signIn(data.find("users", "tel", s.tel));
            case "user/login":
                row = data.find("users", "username", p("username"));
                if (row == null || !row.optString("password").equals(p("password"))) {
                    throw new Fail("用户名或密码错误");
                }
                return signIn(row);
            case "user/quickLogin":
                row = data.find("users", "tel", p("tel"));
                if (row == null || p("token").isEmpty() || !row.optString("token").equals(p("token"))) {
                    throw new Fail("登录已失效，请重新登录");
                }
                return signIn(row);
            case "user/modifyPassword":
                checkCode(p("tel"));
                if (p("password").length() < 6) {
                    throw new Fail("密码至少六位");
                }
                data.find("users", "tel", p("tel")).put("password", p("password"));
                return ok(null).put("msg", "密码修改成功");
            case "user/logout":
                s.userid = null;
                s.custid = null;
                return ok(null);
            case "user/getUserInfo":
                JSONObject agency = data.find("agencies", "custid", s.custid);
                JSONArray relations = new JSONArray();
                for (JSONObject other : data.table("agencies")) {
                    if (other != agency) {
                        relations.put(customer(other));
                    }
                }
                return ok(new JSONObject().put("user", pub(user())).put("customer", customer(agency))
                        .put("districts", agency.getJSONArray("districts")).put("relations", relations));
            case "user/changeCustomer":
                row = data.find("agencies", "custid", p("custid"));
                if (row == null) {
                    throw new Fail("加盟商不存在");
                }
                s.custid = row.optString("custid");
                return ok(new JSONObject().put("customer", customer(row)));
            case "user/dashboard":
                return ok(new JSONObject()
                        .put("todayStatistic", stats(Data.day(0), Data.day(1)))
                        .put("rentNums", where("orders", "orderstatus", RENTING, "renttype", "0").size())
                        .put("totalMemberNums", mine("members").size())
                        .put("newMemberNums", where("members", "createtime", Data.day(0)).size())
                        .put("waitVerifyNums", where("members", "verifystatus", "0").size())
                        .put("totalBikeNums", mine("bikes").size())
                        .put("rentingBikeNums", where("bikes", "rentstatus", "1").size()));
            case "user/queryUser":
                List<JSONObject> staff = new ArrayList<>();
                for (JSONObject user : mine("users")) {
                    staff.add(pub(user));
                }
                return list(staff);
            case "user/addUser":
                if (p("truename").trim().isEmpty() || !p("tel").matches("\\d{11}")) {
                    throw new Fail("请输入姓名和11位手机号");
                }
                if (data.find("users", "tel", p("tel")) != null) {
                    throw new Fail("该手机号已存在");
                }
                String userid = data.nextId("users", "userid");
                data.table("users").add(new JSONObject().put("userid", userid).put("username", p("tel"))
                        .put("tel", p("tel")).put("truename", p("truename").trim()).put("rolecode", p("rolecode"))
                        .put("password", "123456").put("token", "token" + userid).put("custid", s.custid));
                return ok(null).put("msg", "添加成功");
            case "user/deleteUser":
                row = get("users", "userid", "账户");
                if (row.optString("userid").equals(s.userid)) {
                    throw new Fail("不能删除当前登录的账户");
                }
                data.table("users").remove(row);
                return ok(null);

            // Open calls (no session needed)
            case "open/version":
                return ok(new JSONObject().put("version", new JSONObject().put("version", server.version)
                        .put("least", server.least).put("description", "新版本 " + server.version + "：修复问题，提升稳定性")
                        .put("url", "http://app.bikeops.example/static/download/ope-" + server.version + ".apk")));
            case "open/getBatteryTypes":
                return ok(new JSONObject().put("batterytypes", new JSONArray(Arrays.asList("48V12Ah", "48V20Ah", "60V20Ah", "72V20Ah"))));
            case "open/connectBike":
                bike(p("bikeid")).put("connecttime", Data.now());
                return ok(null);
            case "open/logUserOperation":
                data.table("operations").add(record(bike(p("bikeid")), "operations").put("operatetype", p("operatetype")));
                return ok(null);

            // Vehicles
            case "bike/queryBike":
                return list(mine("bikes"));
            case "bike/getBike":
                return ok(new JSONObject().put("bike", get("bikes", "bikeid", "车辆")));
            case "bike/addBike":
                if (p("bikecode").trim().isEmpty()) {
                    throw new Fail("请输入车辆编号");
                }
                if (data.find("bikes", "bikecode", p("bikecode").trim()) != null) {
                    throw new Fail("车辆编号已存在");
                }
                agency = data.find("agencies", "custid", s.custid);
                row = new JSONObject().put("bikeid", data.nextId("bikes", "bikeid")).put("electricity", 0).put("status", "0")
                        .put("terminalstatus", "0").put("lat", agency.optDouble("lat")).put("lng", agency.optDouble("lng"))
                        .put("locktype", "0").put("rentstatus", 0).put("rented", "0").put("disabled", "0").put("locked", "1")
                        .put("batterytype", "").put("locationtime", "").put("custid", s.custid);
                data.table("bikes").add(bikeFields(row));
                return ok(null).put("msg", "添加成功");
            case "bike/editBike":
                row = get("bikes", "bikeid", "车辆");
                JSONObject same = data.find("bikes", "bikecode", p("bikecode").trim());
                if (same != null && same != row) {
                    throw new Fail("车辆编号已存在");
                }
                bikeFields(row);
                return ok(null);
            case "bike/enableBike":
            case "bike/disableBike":
                get("bikes", "bikeid", "车辆").put("disabled", name.equals("bike/disableBike") ? "1" : "0");
                return ok(null);
            case "bike/lockBike":
            case "bike/unlockBike":
            case "bike/restartBluetooth":
                row = get("bikes", "bikeid", "车辆");
                if (!row.optString("terminalstatus").equals("1")) {
                    throw new Fail("车辆终端不通！");
                }
                if (!name.equals("bike/restartBluetooth")) {
                    row.put("locked", name.equals("bike/lockBike") ? "1" : "0");
                }
                return ok(null);
            case "bike/locationHistory":
                row = get("bikes", "bikeid", "车辆");
                List<JSONObject> points = new ArrayList<>();
                for (JSONObject point : data.table("locations")) {
                    String time = point.optString("locationtime");
                    if (point.optString("bikeid").equals(row.optString("bikeid"))
                            && time.compareTo(p("from")) >= 0 && time.compareTo(p("to")) <= 0) {
                        points.add(point);
                    }
                }
                Map<String, String> paging = new HashMap<>();
                paging.put("sorts[0].key", "locationtime");
                paging.put("page", p("page"));
                paging.put("pageSize", p("pageSize"));
                return ok(Data.query(points, paging));
            case "bike/queryUserOperation":
                return list(mine("operations"));
            case "bike/queryBikeUsage":
                List<JSONObject> usage = new ArrayList<>();
                for (JSONObject bike : mine("bikes")) {
                    String last = "";
                    for (JSONObject order : where("orders", "bikeid", bike.optString("bikeid"))) {
                        if (!order.optString("orderstatus").equals(RENTING) && order.optString("endtime").compareTo(last) > 0) {
                            last = order.optString("endtime");
                        }
                    }
                    usage.add(new JSONObject().put("bikeid", bike.optString("bikeid"))
                            .put("bikecode", bike.optString("bikecode")).put("lasttime", last));
                }
                return list(usage);
            case "bike/updateBikeInfo":
                get("bikes", "bikeid", "车辆").put("electricity", electricity());
                return ok(null).put("msg", "上传成功");
            case "bike/changeBattery":
                row = get("bikes", "bikeid", "车辆");
                int level = electricity();
                data.table("batterychanges").add(record(row, "batterychanges")
                        .put("oldelectricity", row.optInt("electricity")).put("electricity", level));
                row.put("electricity", level);
                return ok(null).put("msg", "换电成功");
            case "bike/queryChangeBattery":
                return list(mine("batterychanges"));

            // Fault reports
            case "bikeerrorreport/queryBikeErrorReport":
                return list(mine("reports"));
            case "bikeerrorreport/processBikeErrorReport":
            case "bikeerrorreport/rejectBikeErrorReport":
                row = get("reports", "reportid", "故障报告");
                if (!row.optString("status").equals("WAIT")) {
                    throw new Fail("该故障已处理");
                }
                row.put("status", name.endsWith("processBikeErrorReport") ? "PROCESSED" : "REJECTED")
                        .put("remark", p("remark")).put("processtime", Data.now())
                        .put("truename", user().optString("truename")).put("userid", s.userid);
                return ok(null);

            // Rentals
            case "order/queryRent":
                return list(where("orders", "orderstatus", RENTING));
            case "order/queryOrder":
                List<JSONObject> ended = new ArrayList<>(mine("orders"));
                ended.removeAll(where("orders", "orderstatus", RENTING));
                return list(ended);
            case "order/returnBike":
                row = get("orders", "orderid", "订单");
                if (!row.optString("orderstatus").equals(RENTING)) {
                    return ok(null);
                }
                JSONObject member = data.find("members", "memberid", row.optString("memberid"));
                JSONObject account = new JSONObject().put("cashbalance", member.optDouble("cashbalance"))
                        .put("voucher", member.optDouble("voucher"));
                end(row);
                return ok(new JSONObject().put("account", account).put("order", row));
            case "longrent/returnBike":
                row = get("orders", "orderid", "订单");
                if (!row.optString("orderstatus").equals(RENTING)) {
                    throw new Fail("订单已结束");
                }
                end(row);
                return ok(null);
            case "longrent/changeBike":
                row = get("orders", "orderid", "订单");
                JSONObject next = free(p("bikecode").trim());
                JSONObject old = data.find("bikes", "bikeid", row.optString("bikeid"));
                old.put("rentstatus", 0).put("rented", "0");
                next.put("rentstatus", 1).put("rented", "1");
                row.put("bikeid", next.optString("bikeid")).put("bikecode", next.optString("bikecode"));
                return ok(null);
            case "order/summary":
                return ok(new JSONObject().put("today", stats(Data.day(0), Data.day(1)))
                        .put("yestoday", stats(Data.day(-1), Data.day(0))).put("lastweek", stats(Data.day(-7), Data.day(0))));
            case "order/statistic":
                if (Data.parse(p("from")) < 0 || Data.parse(p("to")) < 0) {
                    throw new Fail("请选择起止日期");
                }
                if (p("from").compareTo(p("to")) > 0) {
                    throw new Fail("开始日期不能晚于结束日期");
                }
                return ok(new JSONObject().put("statistic", stats(p("from"), Data.format(Data.parse(p("to")) + 86400000L).substring(0, 10))));
            case "longrent/queryLongrent":
                return list(mine("longrents"));
            case "longrent/confirmLongrent":
                apply("WAIT", "CONFIRM");
                return ok(null);
            case "longrent/cancelLongrent":
                apply("WAIT CONFIRM READY", "CANCELLED");
                return ok(null);
            case "longrent/readyLongrent":
                row = get("longrents", "applyid", "申请");
                JSONObject bike = row.optString("bikecode").equals(p("bikecode").trim())
                        ? data.find("bikes", "bikecode", row.optString("bikecode")) : free(p("bikecode").trim());
                if (bike == null) {
                    throw new Fail("请输入车辆编号");
                }
                apply("CONFIRM READY", "READY").put("bikeid", bike.optString("bikeid")).put("bikecode", bike.optString("bikecode"));
                return ok(null);
            case "monthcard/queryMemberMonthCard":
                return list(mine("monthcards"));

            // Members and verification
            case "member/queryMember":
                List<JSONObject> members = new ArrayList<>();
                for (JSONObject m : mine("members")) {
                    if (m.optString("membername").contains(p("membername"))) {
                        members.add(m);
                    }
                }
                return list(members);
            case "member/verify/queryVerify":
                return list(where("members", "verifystatus", "0"));
            case "member/verify/doVerify":
            case "member/verify/doRejected":
                verify(get("members", "memberid", "会员"), name.endsWith("doVerify") ? "1" : "2", p("verifymsg"));
                return ok(null);

            // Money
            case "settlement/order/querySettlement":
                return ok(new JSONObject().put("settlements", Data.query(mine("settlements"), p)));
            case "settlement/order/doSettlement":
                return ok(settle());
            case "recharge/queryRecharge":
                return list(mine("recharges"));

            // Notices
            case "customernotice/queryNotice":
                return list(mine("notices"));
            case "customernotice/addNotice":
                if (p("title").trim().isEmpty() || p("content").trim().isEmpty()) {
                    throw new Fail("请输入标题和内容");
                }
                if (Data.parse(p("effecttime")) < 0 || p("expiredtime").compareTo(p("effecttime")) < 0) {
                    throw new Fail("公告时间不正确");
                }
                data.table("notices").add(0, new JSONObject().put("noticeid", data.nextId("notices", "noticeid"))
                        .put("title", p("title")).put("content", p("content")).put("effecttime", p("effecttime"))
                        .put("expiredtime", p("expiredtime")).put("createtime", Data.now()).put("custid", s.custid));
                return ok(null);
            case "customernotice/deleteNotice":
                data.table("notices").remove(get("notices", "noticeid", "公告"));
                return ok(null);
            default:
                return null;
        }
    }

    /** The older API: {code_id "ss", msg, list}. */
    private JSONObject b(String name) throws JSONException {
        JSONObject row;
        if (p.containsKey("agencyId") && !p("agencyId").equals(s.custid)) {
            throw new Fail("加盟商不存在");
        }
        switch (name) {
            case "getSuggestion":
                return new JSONObject().put("code_id", "ss").put("msg", "").put("list", new JSONArray(mine("suggestions")));
            case "agencyPayOrder":
                row = null;
                for (JSONObject m : mine("members")) {
                    if (m.optString("membername").equals(p("username"))) {
                        row = m;
                    }
                }
                if (row == null) {
                    throw new Fail("该用户不存在");
                }
                double money;
                try {
                    money = Double.parseDouble(p("money"));
                } catch (NumberFormatException e) {
                    money = 0;
                }
                if (money <= 0) {
                    throw new Fail("请输入正确的金额");
                }
                row.put("cashbalance", round(row.optDouble("cashbalance") + money));
                data.table("recharges").add(0, new JSONObject().put("order_number", "CZ" + System.currentTimeMillis())
                        .put("username", p("username")).put("name", row.optString("truename")).put("type", "3").put("state", "2")
                        .put("pay_money", p("money")).put("money", p("money")).put("create_time", Data.now()).put("custid", s.custid));
                return new JSONObject().put("code_id", "ss").put("msg", "充值成功");
            case "getVerifyInfo":
                JSONArray list = new JSONArray();
                for (JSONObject m : where("members", "verifystatus", "0")) {
                    list.put(new JSONObject().put("id", m.optString("memberid")).put("id_card", m.optString("idnumber"))
                            .put("selfie_photo", m.optString("selfiephotopath")).put("card_photo", m.optString("idphotopath"))
                            .put("username", m.optString("membername")).put("name", m.optString("truename"))
                            .put("create_time", m.optString("createtime")));
                }
                return new JSONObject().put("code_id", "ss").put("msg", "").put("list", list);
            default:
                row = null;
                for (JSONObject m : mine("members")) {
                    if (m.optString("memberid").equals(p("customerId"))) {
                        row = m;
                    }
                }
                if (row == null) {
                    throw new Fail("会员不存在");
                }
                if (name.equals("confirmPriority")) {
                    verify(row.put("truename", p("name")), "1", "");
                    return new JSONObject().put("code_id", "ss").put("msg", "认证成功");
                }
                verify(row, "2", p("info"));
                return new JSONObject().put("code_id", "ss").put("msg", "已拒绝认证");
        }
    }

    /** Files: the firmware listing and images, the update APK, uploaded photos. */
    private Object file(String path) throws IOException {
        if (path.equals("/bcoadbin") || path.equals("/bcoadbin/")) {
            StringBuilder names = new StringBuilder();
            for (JSONObject f : data.table("firmware")) {
                names.append(names.length() > 0 ? "\r\n" : "").append(f.optString("file"));
            }
            return new BackendServer.Raw("text/plain;charset=UTF-8", names.toString().getBytes("UTF-8"));
        }
        if (path.startsWith("/bcoadbin/")) {
            JSONObject f = data.find("firmware", "file", path.substring(10));
            if (f == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((f.optString("hardver") + "=" + f.optString("file") + "," + f.optInt("size") + "\r\n").getBytes("UTF-8"));
            for (int i = 0; i < f.optInt("size"); i++) {
                out.write(i * 31 + f.optString("file").hashCode());
            }
            return new BackendServer.Raw("application/octet-stream", out.toByteArray());
        }
        if (path.startsWith("/static/download/") && path.endsWith(".apk")) {
            // Answers with a short text naming the path, not a package that could be installed, as
            // a real update download would be.
            return new BackendServer.Raw("application/vnd.android.package-archive", ("APK " + path).getBytes("UTF-8"));
        }
        if (path.startsWith("/upload/") && path.matches("(?i).*\\.(png|jpg|jpeg)$")) {
            System.setProperty("java.awt.headless", "true");
            // Every uploaded-photo path gets a plain 160 by 100 PNG filled with one colour taken
            // from the path's hash, instead of the stored photo.
            BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(path.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 160, 100);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new BackendServer.Raw("image/png", out.toByteArray());
        }
        return null;
    }

    private String p(String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private JSONObject user() {
        return s.userid == null ? null : data.find("users", "userid", s.userid);
    }

    private void checkCode(String tel) {
        if (s.code == null || tel == null || !tel.equals(s.tel) || !s.code.equals(p("code"))) {
            throw new Fail("验证码错误");
        }
        s.code = null;
    }

    private JSONObject signIn(JSONObject user) throws JSONException {
        if (user == null) {
            throw new Fail("该手机号未注册");
        }
        s.userid = user.optString("userid");
        s.custid = user.optString("custid");
        return ok(new JSONObject().put("user", pub(user))).put("msg", "登录成功");
    }

    private static JSONObject pub(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private static JSONObject customer(JSONObject agency) throws JSONException {
        return new JSONObject().put("custid", agency.optString("custid")).put("custname", agency.optString("custname"));
    }

    private static JSONObject ok(Object result) throws JSONException {
        JSONObject answer = new JSONObject().put("status", "1").put("msg", "操作成功").put("errorcode", "");
        return result == null ? answer : answer.put("result", result);
    }

    private JSONObject list(List<JSONObject> rows) throws JSONException {
        return ok(Data.query(rows, p));
    }

    /** The rows of the current agency (rows without custid belong to every agency). */
    private List<JSONObject> mine(String table) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : data.table(table)) {
            if (!row.has("custid") || row.optString("custid").equals(s.custid)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The current agency's rows whose fields start with the given values (key, value, key, value...). */
    private List<JSONObject> where(String table, String... pairs) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : mine(table)) {
            boolean keep = true;
            for (int i = 0; i < pairs.length; i += 2) {
                keep &= row.optString(pairs[i]).startsWith(pairs[i + 1]);
            }
            if (keep) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The current agency's row whose key equals the parameter of the same name. */
    private JSONObject get(String table, String key, String what) {
        for (JSONObject row : mine(table)) {
            if (row.optString(key).equals(p(key))) {
                return row;
            }
        }
        throw new Fail(what + "不存在");
    }

    private JSONObject bike(String bikeid) {
        JSONObject bike = data.find("bikes", "bikeid", bikeid);
        if (bike == null) {
            throw new Fail("车辆不存在");
        }
        return bike;
    }

    /** A vehicle of the current agency, by code, that can be handed out. */
    private JSONObject free(String bikecode) {
        if (bikecode.isEmpty()) {
            throw new Fail("请输入车辆编号");
        }
        for (JSONObject bike : where("bikes", "bikecode", bikecode)) {
            if (!bike.optString("bikecode").equals(bikecode)) {
                continue;
            }
            if (bike.optInt("rentstatus") == 1) {
                throw new Fail("该车辆已出租");
            }
            if (bike.optString("disabled").equals("1")) {
                throw new Fail("该车辆未启用");
            }
            return bike;
        }
        throw new Fail("车辆不存在");
    }

    private JSONObject bikeFields(JSONObject bike) throws JSONException {
        return bike.put("bikecode", p("bikecode").trim()).put("vin", p("vin")).put("imei", p("imei"))
                .put("bluetooth", p("bluetooth").replace(":", "").toUpperCase(Locale.ROOT))
                .put("locktype", p.containsKey("locktype") ? p("locktype") : bike.optString("locktype"))
                .put("batterytype", p.containsKey("batterytype") ? p("batterytype") : bike.optString("batterytype"));
    }

    private int electricity() {
        int level = Data.number(p("electricity"), -1);
        if (level < 0 || level > 100) {
            throw new Fail("电量数据不正确");
        }
        return level;
    }

    /** A record of what the signed-in user did to a vehicle. */
    private JSONObject record(JSONObject bike, String table) throws JSONException {
        JSONObject user = user() == null ? new JSONObject() : user();
        return new JSONObject().put("id", data.nextId(table, "id")).put("bikeid", bike.optString("bikeid"))
                .put("bikecode", bike.optString("bikecode")).put("userid", user.optString("userid"))
                .put("username", user.optString("username")).put("tel", user.optString("tel"))
                .put("truename", user.optString("truename")).put("createtime", Data.now())
                .put("custid", bike.optString("custid"));
    }

    /** Ends a renting order: a short rent costs the agency's hourly price per started hour, vouchers first. */
    private void end(JSONObject order) throws JSONException {
        JSONObject bike = data.find("bikes", "bikeid", order.optString("bikeid"));
        if (order.optString("renttype").equals("0")) {
            JSONObject member = data.find("members", "memberid", order.optString("memberid"));
            double price = data.find("agencies", "custid", order.optString("custid")).optDouble("price");
            long minutes = (System.currentTimeMillis() - Data.parse(order.optString("starttime"))) / 60000L;
            double total = Math.max(1, (minutes + 59) / 60) * price;
            double discount = Math.min(total, member.optDouble("voucher"));
            member.put("voucher", round(member.optDouble("voucher") - discount))
                    .put("cashbalance", round(member.optDouble("cashbalance") - (total - discount)));
            order.put("totalamount", round(total)).put("discount", round(discount)).put("actualpayment", round(total - discount));
        }
        order.put("orderstatus", "FINISH").put("endtime", Data.now())
                .put("endlat", bike.optString("lat")).put("endlng", bike.optString("lng"));
        bike.put("rentstatus", 0).put("rented", "0");
    }

    /** Orders started in [from, to): count, amount, paid. */
    private JSONObject stats(String from, String to) throws JSONException {
        int count = 0;
        double amount = 0;
        double paid = 0;
        for (JSONObject order : mine("orders")) {
            String start = order.optString("starttime");
            if (start.compareTo(from) >= 0 && start.compareTo(to) < 0) {
                count++;
                amount += order.optDouble("totalamount", 0);
                paid += order.optDouble("actualpayment", 0);
            }
        }
        return new JSONObject().put("countorder", count).put("sumamount", round(amount)).put("sumactualpayment", round(paid));
    }

    /** Moves a long-rent application from one of the given statuses to another, keeping a remark. */
    private JSONObject apply(String from, String to) throws JSONException {
        JSONObject row = get("longrents", "applyid", "申请");
        if (!Arrays.asList(from.split(" ")).contains(row.optString("applystatus"))) {
            throw new Fail("申请当前状态不能进行此操作");
        }
        row.put("applystatus", to);
        if (!p("remark").isEmpty()) {
            row.put("remark", p("remark"));
        }
        return row;
    }

    private void verify(JSONObject member, String status, String msg) throws JSONException {
        if (!member.optString("verifystatus").equals("0")) {
            throw new Fail("该会员已审核");
        }
        member.put("verifystatus", status).put("verifymsg", msg).put("verifytime", Data.now());
    }

    /** Settles the agency's ended orders since the last settlement up to totime ("" = up to yesterday). */
    private JSONObject settle() throws JSONException {
        String to = p("totime").isEmpty() ? Data.day(0) + " 00:00:00" : p("totime");
        String from = "";
        for (JSONObject settlement : mine("settlements")) {
            if (settlement.optString("totime").compareTo(from) > 0) {
                from = settlement.optString("totime");
            }
        }
        if (to.compareTo(from) <= 0) {
            throw new Fail("该日期之前的订单已结算");
        }
        int count = 0;
        double amount = 0;
        double voucher = 0;
        double paid = 0;
        String first = to;
        for (JSONObject order : mine("orders")) {
            String end = order.optString("endtime");
            if (!order.optString("orderstatus").equals(RENTING) && end.compareTo(from) > 0 && end.compareTo(to) <= 0) {
                count++;
                amount += order.optDouble("totalamount", 0);
                voucher += order.optDouble("discount", 0);
                paid += order.optDouble("actualpayment", 0);
                first = end.compareTo(first) < 0 ? end : first;
            }
        }
        if (count == 0) {
            throw new Fail("没有可结算的订单");
        }
        JSONObject settlement = new JSONObject().put("settlementid", data.nextId("settlements", "settlementid"))
                .put("fromtime", from.isEmpty() ? first : from).put("totime", to).put("ordernums", count)
                .put("totalamount", round(amount)).put("voucher", round(voucher)).put("payment", round(paid))
                .put("amount", round(paid)).put("status", "WAIT").put("createtime", Data.now()).put("custid", s.custid);
        data.table("settlements").add(0, settlement);
        return settlement;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
