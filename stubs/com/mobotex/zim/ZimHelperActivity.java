// Stand-in for the zim library's ZimHelperActivity: a plain viewer naming the guide file and the chosen entry.
package com.mobotex.zim;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobotex.zim.objects.ZimLang;
import com.mobotex.zim.objects.ZimMenu;

import java.io.File;
import java.util.Locale;

public class ZimHelperActivity extends AppCompatActivity {

    /** Pref key prefix of the guide language; the key is prefix + appId. */
    public static final String ZIM_LANG_PREF = "zim_lang_pref_";
    /** Pref key prefix of a saved menu (JSON ZimMenu[]); the key is prefix + appId + lang. */
    public static final String ZIM_MENU_PREF = "zim_menu_pref_";

    /**
     * Shows the checked zim of the saved guide language (else the device's, else the first one)
     * and the menu entry given by the optional "zim_id" extra; without it, the guide's main page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra("appId");
        ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(ZIM_LANG_PREF + appId, "");
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        ZimLang zimLang = null;
        ZimLang[] zimLangs = zimFileHelper.getCheckedZimLangs(appId);
        if (zimLangs != null) {
            for (ZimLang zi : zimLangs) {
                if (zimLang == null || zi.getLang().equals(lang)) zimLang = zi;
            }
        }

        TextView titleView = new TextView(this);
        titleView.setTextSize(22);
        titleView.setTextColor(getIntent().getIntExtra("titleColor", 0xff000000));
        TextView infoView = new TextView(this);
        if (zimLang == null || !zimFileHelper.isZimValid(zimLang, zimFileHelper.getZimDirectory(), "ZimViewer")) {
            infoView.setText("No guide file");
        } else {
            File zim = new File(zimFileHelper.getZimDirectory(), zimLang.getLang() + ".zim");
            ZimMenu[] menus = zimLang.getMenu();
            String savedMenu = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(ZIM_MENU_PREF + appId + zimLang.getLang(), "");
            if (!savedMenu.isEmpty()) {
                menus = new Gson().fromJson(savedMenu, ZimMenu[].class);
            }
            ZimMenu entry = null;
            int id = getIntent().getIntExtra("zim_id", -1);
            if (menus != null && getIntent().hasExtra("zim_id")) {
                for (ZimMenu menu : menus) {
                    if (menu.getId() == id) entry = menu;
                }
            }
            titleView.setText(entry != null ? entry.getTitle() : "Main page");
            infoView.setText(zim.getName() + " (" + zim.length() + " bytes)"
                    + (entry != null ? ", entry " + entry.getId() : ""));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(titleView);
        layout.addView(infoView);
        setContentView(layout);
    }
}
