package com.zallelin.test2025.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.BadgeEngine;
import com.zallelin.test2025.quavinor.fragments.CosmosFragment;
import com.zallelin.test2025.quavinor.fragments.HeartFragment;
import com.zallelin.test2025.quavinor.fragments.NutritionFragment;
import com.zallelin.test2025.quavinor.fragments.ProfileFragment;
import com.zallelin.test2025.quavinor.fragments.TodayFragment;

/** Main screen: the fragment of the chosen tab above the bottom navigation. */
public class HomeActivity extends AppCompatActivity {

    /**
     * One container id for the life of the screen, kept across recreation, so each replace swaps
     * out the fragment shown before (a restored one included) instead of leaving it behind.
     */
    private int contentId;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTheme(R.style.QuavinorTheme);
        contentId = b != null ? b.getInt("contentId") : View.generateViewId();
        show(getIntent().getIntExtra("tab", 0));
    }

    /** singleTop: a tab click from the bar arrives here instead of a new copy of the screen. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent.getIntExtra("tab", 0));
    }

    private void show(int tab) {
        FrameLayout content = new FrameLayout(this);
        content.setId(contentId);
        setContentView(BottomNav.wrap(this, content, tab));
        Fragment f;
        // An unknown tab falls back to Today.
        switch (tab) {
            case 1: f = new HeartFragment(); break;
            case 2: f = new NutritionFragment(); break;
            case 3: f = new CosmosFragment(); break;
            case 4: f = new ProfileFragment(); break;
            default: f = new TodayFragment(); break;
        }
        getSupportFragmentManager().beginTransaction().replace(contentId, f).commit();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("contentId", contentId);
    }

    @Override protected void onResume() {
        super.onResume();
        BadgeEngine.get().setCelebrationListener(badge -> new AlertDialog.Builder(this)
                .setTitle(badge.emoji + " " + badge.title)
                .setMessage(badge.detail)
                .setPositiveButton("OK", null)
                .show());
    }

    @Override protected void onPause() {
        super.onPause();
        BadgeEngine.get().setCelebrationListener(null);
    }
}
