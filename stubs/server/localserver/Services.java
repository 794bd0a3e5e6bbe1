// Local replacement for the app's backend and the public services it calls; a test/start helper,
// not part of the app. This part stands in for the public services the tools call:
// 60s.viki.moe (news, a word-list translator, fuel prices), api.ip.sb (IP ranges), and
// speed.cloudflare.com (N bytes), all from data.json.
package localserver;

import static localserver.LocalServer.obj;

import java.net.InetAddress;
import java.util.*;
import org.json.*;

final class Services {
    /** A JSON answer, or (json == null) a body of {@code bytes} bytes. */
    static final class Answer {
        final int status; final JSONObject json; final long bytes;
        Answer(int status, JSONObject json, long bytes) { this.status = status; this.json = json; this.bytes = bytes; }
    }

    private static final List<String> LANGUAGES = List.of("zh-CHS", "en", "ja", "ko");
    private final JSONObject data;
    private final JSONArray words;
    /** Every form of every word as {form, word index, language}, longest first. */
    private final List<String[]> forms = new ArrayList<>();

    Services(JSONObject data) throws JSONException {
        this.data = data;
        words = data.getJSONArray("words");
        for (int i = 0; i < words.length(); i++)
            for (String language : LANGUAGES)
                forms.add(new String[] {words.getJSONObject(i).getString(language), String.valueOf(i), language});
        forms.sort((a, b) -> b[0].length() - a[0].length());
    }

    Answer answer(String host, String path, Map<String, String> query, String remote) throws Exception {
        if (host.equals("api.ip.sb")) return geoip(path, remote);
        if (host.equals("speed.cloudflare.com")) {
            if (!path.equals("/__down")) return error(404, "not found");
            long bytes;
            try { bytes = Long.parseLong(query.getOrDefault("bytes", "0")); } catch (NumberFormatException e) { bytes = -1; }
            return bytes < 0 || bytes > 200_000_000L ? error(400, "bytes must be 0..200000000") : new Answer(200, null, bytes);
        }
        switch (path) {
            case "/v2/60s": {
                return ok(data.getJSONObject("news"));
            }
            case "/v2/fanyi": {
                String text = query.getOrDefault("text", "").trim();
                if (text.isEmpty()) return fail(400, "缺少 text 参数");
                String to = query.getOrDefault("to", "auto");
                if (to.equals("auto")) to = text.codePoints().anyMatch(c -> c >= 0x2E80) ? "en" : "zh-CHS";
                if (!LANGUAGES.contains(to)) return fail(400, "不支持的目标语言：" + to);
                String[] source = {"auto"};
                String target = translate(text, to, source);
                return ok(obj("source", obj("text", text, "type", source[0]), "target", obj("text", target, "type", to)));
            }
            case "/v2/fuel-price": {
                String region = query.getOrDefault("region", "").trim();
                JSONObject fuel = data.getJSONObject("fuel");
                JSONArray prices = fuel.getJSONObject("regions").optJSONArray(region);
                if (prices == null) return fail(404, region.isEmpty() ? "缺少 region 参数" : "暂无该地区油价：" + region);
                JSONArray items = new JSONArray();
                for (int i = 0; i < prices.length(); i++)
                    items.put(obj("name", fuel.getJSONArray("grades").getString(i),
                        "price_desc", String.format(Locale.ROOT, "%.2f 元/升", prices.getDouble(i))));
                return ok(obj("region", region, "items", items, "updated", fuel.getString("updated")));
            }
            default: return fail(404, "未知接口：" + path);
        }
    }

    /** Known words become their form in {@code to}; everything else passes through. */
    private String translate(String text, String to, String[] source) throws JSONException {
        boolean spaced = !(to.equals("zh-CHS") || to.equals("ja"));
        StringBuilder out = new StringBuilder();
        boolean afterWord = false;
        for (int i = 0; i < text.length(); ) {
            String[] hit = match(text, i);
            if (hit != null) {
                if (source[0].equals("auto")) source[0] = hit[2];
                String word = words.getJSONObject(Integer.parseInt(hit[1])).getString(to);
                if (spaced && out.length() > 0 && Character.isLetterOrDigit(out.charAt(out.length() - 1))) out.append(' ');
                out.append(word);
                i += hit[0].length();
                afterWord = true;
                continue;
            }
            int next = i;
            while (next < text.length() && Character.isWhitespace(text.charAt(next))) next++;
            // Without spaces in the target language, the gap between two known words goes.
            if (next > i && afterWord && !spaced && next < text.length() && match(text, next) != null) { i = next; continue; }
            out.append(text.charAt(i++));
            afterWord = false;
        }
        return out.toString();
    }

    private String[] match(String text, int at) {
        for (String[] form : forms) {
            String value = form[0];
            int end = at + value.length();
            if (text.regionMatches(true, at, value, 0, value.length())
                    && !(latin(value.charAt(0)) && at > 0 && latin(text.charAt(at - 1)))
                    && !(latin(value.charAt(value.length() - 1)) && end < text.length() && latin(text.charAt(end))))
                return form;
        }
        return null;
    }

    private static boolean latin(char c) { return c < 0x250 && Character.isLetter(c); }

    /** /geoip (the caller's own address) and /geoip/<ip>, from the data file's range table. */
    private Answer geoip(String path, String remote) throws Exception {
        String ip = path.equals("/geoip") || path.equals("/geoip/") ? remote
            : path.startsWith("/geoip/") ? path.substring(7) : null;
        if (ip == null) return error(404, "not found");
        boolean v4 = ip.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
        if (!v4 && !ip.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) return error(400, "Invalid IP address");
        InetAddress address;
        try { address = InetAddress.getByName(ip); } catch (Exception e) { return error(400, "Invalid IP address"); }
        byte[] raw = address.isLoopbackAddress() ? new byte[] {127, 0, 0, 1} : address.getAddress();
        JSONObject answer = obj("ip", ip, "country", "Unknown");
        JSONArray ranges = data.getJSONArray("geoip");
        // Only four-byte (IPv4) addresses are compared with the range table, so an IPv6 address
        // other than loopback always gets back just its ip and country Unknown, whereas the real
        // api.ip.sb also gives a location for IPv6 addresses.
        for (int i = 0; raw.length == 4 && i < ranges.length(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            long value = number(raw);
            if (value >= number(InetAddress.getByName(range.getString("from")).getAddress())
                    && value <= number(InetAddress.getByName(range.getString("to")).getAddress())) {
                for (Iterator<String> keys = range.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("from") && !key.equals("to")) answer.put(key, range.get(key));
                }
                break;
            }
        }
        return new Answer(200, answer, 0);
    }

    private static long number(byte[] address) {
        long value = 0;
        for (byte b : address) value = value << 8 | (b & 0xFF);
        return value;
    }

    private static Answer ok(JSONObject value) {
        return new Answer(200, obj("code", 200, "message", "获取成功", "data", value), 0);
    }

    /** The 60s API's refusal: HTTP 200 with a code other than 200. */
    private static Answer fail(int code, String message) {
        return new Answer(200, obj("code", code, "message", message), 0);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, obj("code", status, "message", message), 0);
    }
}
