package com.beldario.cityguides1268.helper;

/**
 * Gives the language the user chose in the settings.
 */
public class LangHelper {
    private MyPreferencesManager myPreferencesManager;

    public LangHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * "" when the user kept the system language.
     */
    String getUserLang() {
        return myPreferencesManager.loadStringPreferences("user_lang_pref");
    }
}
