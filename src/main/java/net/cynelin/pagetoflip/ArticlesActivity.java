package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The shop cart on its own screen, opened from the main menu.
 */
public class ArticlesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new ArticlesFragment()).commit();
        }
    }
}
