/*
 * Base for the app's screens: onCreate fetches DataService.get(this) and the config from
 * ConfigService.loadCached, and onResume reloads that config and refreshes the tab bar. Subclasses
 * must call super.onCreate before touching data.
 */
package com.selmero.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseActivity extends Activity {
    protected Models.BrowserConfig config;
    protected DataService data;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = DataService.get(this);
        config = ConfigService.loadCached(this);
        Ui.statusBar(this, Color.WHITE, true);
    }

    @Override protected void onResume() {
        super.onResume();
        config = ConfigService.loadCached(this);
        Ui.refreshTabBar(this);
    }

    protected void setRoot(View v) { setContentView(v); }

    /**
     * Returns "" rather than null when the intent or the extra is absent; extraInt likewise falls
     * back to 0.
     */
    protected String extra(String key) {
        Intent i = getIntent();
        return (i == null || i.getStringExtra(key) == null) ? "" : i.getStringExtra(key);
    }

    protected int extraInt(String key) {
        Intent i = getIntent();
        return i == null ? 0 : i.getIntExtra(key, 0);
    }

    protected LinearLayout page(String title) { return Ui.page(this, title); }
    protected void bottomTab(LinearLayout container, String cur) { container.addView(Ui.tabBar(this, cur)); }
}
