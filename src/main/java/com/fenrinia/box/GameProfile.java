/*
 * Copies a fixed list of keys into a new JSONObject, leaving the input unchanged.
 */
package com.fenrinia.box;

import org.json.JSONObject;

// 只保留白名单内的非空资料字段。
final class GameProfile {
    static JSONObject safe(JSONObject value) {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"id", "user", "username", "userName", "registerType", "loginTime",
            "lastLoginTime", "lastLoginDate", "adminUserId", "companySign", "roleId", "balanceCoin", "settlementCoin"}) {
            // An exception on one key only drops that key; copying continues with the rest.
            try { if (value.has(key) && !value.isNull(key)) result.put(key, value.get(key)); } catch (Exception ignored) {}
        }
        return result;
    }
}
