package com.welbelix.zhizuoqi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

/**
 * Hosts the nickname screens: the categories with a reshuffle button, and the favourites.
 */
public class NicknameActivity extends FragmentActivity {
    private CategoryFragment categoryFragment = new CategoryFragment();
    private boolean showingFavor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickname);
        show(categoryFragment);

        findViewById(R.id.btn_random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showingFavor)
                    categoryFragment.showRandom();
            }
        });

        final Button btnFavor = (Button) findViewById(R.id.btn_favor);
        btnFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingFavor = !showingFavor;
                show(showingFavor ? new FavorFragment() : categoryFragment);
                btnFavor.setText(showingFavor ? "网名" : "收藏夹");
            }
        });
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }
}
