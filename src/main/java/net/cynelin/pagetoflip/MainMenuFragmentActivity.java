/*
 * Hosts the main screen and builds its menu from items supplied by a browser menu item handler.
 * When the menu_button_active resource is set, the menu sits in a side drawer at the configured
 * position; otherwise it is the inline menu view of the main layout, padded with spacer items to
 * centre it. refreshMenu rebuilds every menu view from scratch; it runs on resume, after a back
 * press that the activity handles, and when the login preference changes. The drawer toggles on
 * the menu button, the menu key and item clicks, and back closes an open drawer before anything
 * else happens.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import net.cynelin.pagetoflip.menu.AbstractBrowserMenuItemHandler;
import net.cynelin.pagetoflip.menu.CustomMenuItem;
import net.cynelin.pagetoflip.menu.CustomMenuList;

public class MainMenuFragmentActivity extends FragmentActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    protected LinearLayout menu;
    protected SharedPreferences prefs;
    protected boolean menuButtonActive;
    /**
     * Created only when menuButtonActive is set; each use is guarded by that flag or by a null
     * check.
     */
    private MenuDrawer mDrawer;
    protected AbstractBrowserMenuItemHandler menuItemHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuButtonActive = getResources().getBoolean(R.bool.menu_button_active);
        // valueOf needs the string resource to match an enum constant name exactly; otherwise it
        // throws.
        Position position = Position.valueOf(getString(R.string.menu_position));

        if (menuButtonActive) {
            // create drawer
            mDrawer = MenuDrawer.attach(this, position);
            mDrawer.setContentView(R.layout.main);
            ScrollView scrollView = new ScrollView(this);
            scrollView.setBackgroundResource(R.color.normal_menu_bg);
            // Inflated with the scroll view as parent but not attached, so it gets the scroll
            // view's layout params before addView.
            menu = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.browser_menu, scrollView, false);
            scrollView.addView(menu);
            mDrawer.setMenuView(scrollView);
        } else {
            // use layout file
            setContentView(R.layout.main);
            menu = (LinearLayout) findViewById(R.id.menu);
        }

        try {
            // If this throws, the exception is only printed and menuItemHandler stays null.
            menuItemHandler = AbstractBrowserMenuItemHandler.createBrowserMenuItemHandler(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportLoaderManager();
        prefs = this.getSharedPreferences("tutorial", Context.MODE_PRIVATE);

        final View header = findViewById(R.id.header);
        final View menu_button = findViewById(R.id.menu_button);
        // set menu button position
        if (position == Position.RIGHT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_button.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menu_button.setLayoutParams(params);
        }

        menu_button.setOnClickListener(this);

        if (menuButtonActive) {
            // Sizes are read in a pre-draw callback because they are known only after layout, and
            // the listener removes itself so the drawer size is set once. The drawer covers the
            // header minus the menu button: a 720-pixel header and a 96-pixel button give 624
            // along the menu's orientation.
            header.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    header.getViewTreeObserver().removeOnPreDrawListener(this);
                    final int menuDrawerMargin;
                    if (menu.getOrientation() == LinearLayout.VERTICAL) {
                        menuDrawerMargin = header.getWidth() - menu_button.getWidth();
                    } else {
                        menuDrawerMargin = header.getHeight() - menu_button.getHeight();
                    }
                    mDrawer.setMenuSize(menuDrawerMargin);
                    return true;
                }
            });
        }
        // Registers on the default preferences, not the tutorial file read above; onDestroy
        // unregisters it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (menuButtonActive) {
            // A drawer left open is closed when the activity resumes.
            if (mDrawer.isMenuVisible()) {
                toggleMenu();
            }
        }
        refreshMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    protected void loadMenuItems(CustomMenuList menuItems) {
        //center menu Buttons
        CustomMenuItem cmi;
        // Without a drawer, non-clickable spacers of weight 0.5 go before and after the handler's
        // items so that the items are centred in the row.
        if (!menuButtonActive) {
            cmi = new CustomMenuItem();
            cmi.setLayoutWeight(0.5f);
            cmi.setClickable(false);
            menuItems.add(cmi);
        }
        loadMenuContentItems(menuItems);
        if (!menuButtonActive) {
            cmi = new CustomMenuItem();
            cmi.setLayoutWeight(0.5f);
            cmi.setClickable(false);
            menuItems.add(cmi);
        }
    }

    protected void loadMenuContentItems(CustomMenuList menuItems) {
        menuItemHandler.createMenu(menuItems);
    }

    public void refreshMenu() {
        // Old views are removed first so that each call rebuilds the menu in the order of the new
        // item list.
        menu.removeAllViews();
        final CustomMenuList menuItems = new CustomMenuList();
        loadMenuItems(menuItems);
        getResources();
        for (int i = 0; i < menuItems.size(); i++) {
            final CustomMenuItem item = menuItems.get(i);
            // Inflating with menu as parent but not attaching gives LinearLayout params, which the
            // weight below is set on and which addView uses.
            final RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.menu_item, menu, false);

            FrameLayout frame = (FrameLayout) view.findViewById(R.id.image);
            TextView counterView = (TextView) view.findViewById(R.id.counter);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            String title = item.getCaption();
            if (title != null && title.length() > 0) {
                titleView.setText(title);
            }

            int counter = item.getCounter();
            // The counter badge is shown only for a positive count.
            if (counter > 0) {
                counterView.setText(counter + "");
                counterView.setVisibility(View.VISIBLE);
            }

            // A negative image resource id means no image; the frame becomes INVISIBLE, so it
            // still takes up its space.
            if (item.getImageResourceId() > -1) {
                View imageView = getLayoutInflater().inflate(item.getImageResourceId(), frame, false);
                imageView.setContentDescription(item.getContentDiscription());
                imageView.setClickable(false);
                frame.removeAllViews();
                frame.addView(imageView);
            } else {
                view.findViewById(R.id.frame).setVisibility(View.INVISIBLE);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = item.getLayoutWeight();
            view.findViewById(R.id.frame).setSelected(item.isActive());
            view.setContentDescription(item.getContentDiscription());
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the item that is already selected skips the handler; otherwise
                    // every frame is cleared and only this one is marked. The drawer toggles
                    // either way, and toggleMenu does nothing when there is no drawer.
                    if (!menuItemHandler.isSelected(item)) {
                        menuItemHandler.handleOnClick(item.getId());
                        for (int i = 0; i < menu.getChildCount(); i++) {
                            menu.getChildAt(i).findViewById(R.id.frame).setSelected(false);
                        }
                        view.findViewById(R.id.frame).setSelected(true);
                    }
                    toggleMenu();
                }
            });
            menu.addView(view, params);
        }

    }

    @Override
    public void onClick(View view) {
        toggleMenu();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key is consumed only in drawer mode; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuButtonActive) {
            toggleMenu();
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void toggleMenu() {
        if (mDrawer != null) {
            mDrawer.toggleMenu();
        }
    }

    @Override
    public void onBackPressed() {
        if (menuButtonActive && mDrawer.isMenuVisible()) {
            toggleMenu();
        } else {
            // An overlay BaseFragment may consume back first; otherwise the default handling runs
            // and the menu is rebuilt to match the state after the pop.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.overlay);
            if (fragment == null || !(fragment instanceof BaseFragment)
                    || !((BaseFragment) fragment).onBackPressed()) {
                super.onBackPressed();
                refreshMenu();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the login key triggers a rebuild; changes to other preferences are ignored.
        if ("net.cynelin.pagetoflip.LOGIN".equals(key)) {
            refreshMenu();
        }
    }
}
