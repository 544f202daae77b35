/*
 * Keeps user profiles as one JSON array string in a private SharedPreferences file, next to the
 * active profile's id and a startup picker flag. getProfiles is the read path for most other
 * methods and seeds two default profiles when nothing parses, so a read can also write. Changes go
 * read-modify-write through saveProfiles. setActiveProfile stores the id and then notifies
 * listeners held in a static list. An in-memory session flag records whether a profile was chosen
 * during this process and is not persisted.
 */
package eu.dorvato.app.data.profile;

import android.content.Context;
import android.content.SharedPreferences;

import eu.dorvato.app.data.model.Profile;

import java.util.List;

import org.json.JSONArray;

public class ProfileManager {
    private static final String PREF_NAME = "dorvato_profiles_pref";
    private static final String KEY_PROFILES = "profiles_list";
    private static final String KEY_ACTIVE_PROFILE_ID = "active_profile_id";
    public static final String KEY_PROFILE_PICKER_STARTUP = "profile_picker_on_startup";

    /**
     * Static and not saved, so it starts false again each time the process starts.
     */
    private static boolean sessionProfileSelected = false;

    public static boolean isSessionProfileSelected() {
        return sessionProfileSelected;
    }

    public static void setSessionProfileSelected(boolean selected) {
        sessionProfileSelected = selected;
    }

    // Listener voor profielwissels
    public interface OnProfileChangeListener {
        void onProfileChanged(Profile newActiveProfile);
    }

    /**
     * Static list: a registered listener stays reachable until it is removed explicitly.
     */
    private static final List<OnProfileChangeListener> listeners = new java.util.ArrayList<>();

    public static void addProfileChangeListener(OnProfileChangeListener listener) {
        // Null and already-registered listeners (by equals) are ignored, so each listener is
        // called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeProfileChangeListener(OnProfileChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Haalt alle opgeslagen gebruikersprofielen op.
     * Als het nog leeg is, initialiseer standaard profielen.
     */
    public static List<Profile> getProfiles(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(KEY_PROFILES, null);

        List<Profile> profiles = new java.util.ArrayList<>();
        // A missing or blank string means no profiles. The catch is outside the loop, so a parse
        // error keeps the profiles read before it and drops the rest.
        if (jsonStr != null && !jsonStr.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(jsonStr);
                for (int i = 0; i < arr.length(); i++) {
                    Profile p = Profile.fromJson(arr.getJSONObject(i));
                    if (p != null) {
                        profiles.add(p);
                    }
                }
            } catch (Exception e) {
                // Parsefout negeren
            }
        }

        // Zonder profielen worden een "Standaard" en "Kinderen" profiel aangemaakt
        if (profiles.isEmpty()) {
            // Reached only when nothing usable was parsed. For example, corrupt JSON gives zero
            // profiles, and these two defaults are then saved over the stored string.
            Profile defaultP = new Profile("default", "Standaard", "L", false, "");
            Profile kidsP = new Profile("kids", "Kinderen", "K", true, "");
            profiles.add(defaultP);
            profiles.add(kidsP);
            saveProfiles(context, profiles);
        }

        return profiles;
    }

    public static void saveProfiles(Context context, List<Profile> profiles) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        for (Profile p : profiles) {
            arr.put(p.toJson());
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putString(KEY_PROFILES, arr.toString()).apply();
    }

    /**
     * Haalt het momenteel actieve profiel op.
     */
    public static Profile getActiveProfile(Context context) {
        // A null context gets a fresh default profile that is not stored.
        if (context == null) {
            return new Profile("default", "Standaard", "L", false, "");
        }
        List<Profile> profiles = getProfiles(context);
        if (profiles == null || profiles.isEmpty()) {
            return new Profile("default", "Standaard", "L", false, "");
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // With no stored id, "default" is looked up. If the stored id no longer matches a profile,
        // the first profile is returned and the stored id is left unchanged.
        String activeId = prefs.getString(KEY_ACTIVE_PROFILE_ID, "default");

        for (Profile p : profiles) {
            if (p != null && p.getId() != null && p.getId().equals(activeId)) {
                return p;
            }
        }
        // Als het actieve profiel niet (meer) bestaat, pak de eerste
        return profiles.get(0) != null ? profiles.get(0) : new Profile("default", "Standaard", "L", false, "");
    }

    /**
     * Goes through getActiveProfile, so it can also seed and save the default profiles.
     */
    public static boolean isKidsMode(Context context) {
        Profile active = getActiveProfile(context);
        return active != null && active.isKids();
    }

    public static boolean isProfilePickerOnStartupEnabled(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PROFILE_PICKER_STARTUP, false);
    }

    public static void setProfilePickerOnStartupEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_PROFILE_PICKER_STARTUP, enabled).apply();
    }

    public static void setActiveProfile(Context context, Profile profile) {
        // A null profile changes nothing and notifies nobody. A non-null profile is not checked
        // against the stored list.
        if (profile == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, profile.getId()).apply();

        // Informeer listeners over de profielwissel
        List<OnProfileChangeListener> safeCopy = new java.util.ArrayList<>(listeners);
        for (OnProfileChangeListener l : safeCopy) {
            try {
                l.onProfileChanged(profile);
            } catch (Exception e) {
                // Fouten van listeners negeren
            }
        }
    }

    /**
     * Slaat een nieuw of aangepast profiel op in de lijst.
     */
    public static void saveProfile(Context context, Profile updatedProfile) {
        if (updatedProfile == null) return;
        List<Profile> profiles = getProfiles(context);
        boolean found = false;
        // Matches by id; the first profile with that id is replaced in place, and an unknown id is
        // appended at the end.
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(updatedProfile.getId())) {
                profiles.set(i, updatedProfile);
                found = true;
                break;
            }
        }
        if (!found) {
            profiles.add(updatedProfile);
        }
        saveProfiles(context, profiles);
    }

    /**
     * Verwijdert een gebruiker, maar zorgt dat er altijd minimaal 1 profiel overblijft.
     */
    public static boolean deleteProfile(Context context, String profileId) {
        List<Profile> profiles = getProfiles(context);
        // Checked before the lookup, so with a single profile even an unknown id returns false.
        // With "default" and "kids", deleting "kids" leaves one profile and returns true.
        if (profiles.size() <= 1) {
            return false; // Het is niet toegestaan het laatste profiel te verwijderen
        }

        Profile toRemove = null;
        for (Profile p : profiles) {
            if (p.getId().equals(profileId)) {
                toRemove = p;
                break;
            }
        }

        if (toRemove != null) {
            profiles.remove(toRemove);
            saveProfiles(context, profiles);
            
            // Als het verwijderde profiel actief was, stap dan over op het eerste beschikbare profiel
            String activeId = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_ACTIVE_PROFILE_ID, "default");
            if (profileId.equals(activeId)) {
                setActiveProfile(context, profiles.get(0));
            }
            return true;
        }
        return false;
    }
}
