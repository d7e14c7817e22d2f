/*
 * Plain holder for one configured item: its id, its type, its nickname and the raw JSON they came
 * from. The type doubles as the class name that BT_activity_host instantiates, so it must match a
 * BT_fragment subclass in this package. The text fields default to "", and the JSON defaults to
 * null.
 */
package com.elvotra;

import org.json.JSONObject;

/**
 * One item of the app's configuration: a screen or a list row, with its JSON.
 */
public class BT_item {

    private String itemId = "";
    private String itemType = "";
    private String itemNickname = "";
    private JSONObject jsonObject = null;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemNickname() {
        return itemNickname;
    }

    public void setItemNickname(String itemNickname) {
        this.itemNickname = itemNickname;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
