/*
 * Holds a viewer profile (id, name, short avatar code, kids flag, optional PIN) and converts it to
 * and from a JSONObject with keys id, name, avatar, isKids and pin. fromJson goes through the
 * constructor, so loaded data gets the same avatar and PIN normalization as new profiles.
 */
package eu.dorvato.app.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    private String id;
    private String name;
    private String avatar;
    private boolean isKids; 
    private String pin;     

    public Profile(String id, String name, String avatar, boolean isKids, String pin) {
        this.id = id;
        this.name = name;
        
        // Keeps the avatar only if it is one or two ASCII letters or digits, uppercased: "ab"
        // becomes "AB", while "abc", "" or a symbol fall back to "K" for kids and "L" otherwise.
        // setAvatar skips this check.
        if (avatar != null && !avatar.trim().isEmpty() && avatar.length() <= 2 && avatar.matches("[A-Za-z0-9]+")) {
            this.avatar = avatar.toUpperCase();
        } else {
            this.avatar = isKids ? "K" : "L";
        }
        
        this.isKids = isKids;
        // A null PIN becomes ""; setPin does not normalize, which is why hasPin checks for null
        // too.
        this.pin = (pin != null) ? pin : "";
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public boolean isKids() { return isKids; }
    public String getPin() { return pin; }

    public void setName(String name) { this.name = name; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setKids(boolean kids) { isKids = kids; }
    public void setPin(String pin) { this.pin = pin; }
    public void setId(String id) { this.id = id; }

    public boolean hasPin() {
        // Whitespace-only PINs count as no PIN.
        return pin != null && !pin.trim().isEmpty();
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("avatar", avatar);
            obj.put("isKids", isKids);
            obj.put("pin", pin);
        } catch (JSONException e) {
        }
        return obj;
    }

    public static Profile fromJson(JSONObject obj) {
        // Missing keys fall back to "default", "Standaard", "L", false and "".
        if (obj == null) return null;
        String id = obj.optString("id", "default");
        String name = obj.optString("name", "Standaard");
        String avatar = obj.optString("avatar", "L");
        boolean isKids = obj.optBoolean("isKids", false);
        String pin = obj.optString("pin", "");
        return new Profile(id, name, avatar, isKids, pin);
    }
}
