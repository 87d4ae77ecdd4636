package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.Utils;

/**
 * Base of the overlays: a bar with the subclass's buttons and a close button above the
 * subclass's content. The content is created before the buttons, so it may create them.
 */
public abstract class OverlayContentFragment extends Fragment implements View.OnClickListener {

    private View mCloseButton;

    protected abstract View createContentView(Context context, ViewGroup container);

    protected abstract View[] getButtons(Context context);

    /**
     * A second bar under the buttons, such as a search field; none by default.
     */
    protected View createSecondMenuView(Context context, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.viewer_overlay_background);
        View content = createContentView(context, root);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.RIGHT);
        bar.setBackgroundResource(R.color.overlay_menu_background);
        int size = getResources().getDimensionPixelSize(R.dimen.default_button_size);
        for (View button : getButtons(context)) {
            bar.addView(button, size, size);
        }
        ImageView close = new ImageView(context);
        close.setImageResource(Utils.getThemeResourceId(context.getTheme(), R.attr.ic_menu_close));
        close.setBackgroundResource(Utils.getThemeResourceId(context.getTheme(), R.attr.custom_menu_item_selector));
        close.setContentDescription(getString(R.string.common_close));
        close.setOnClickListener(this);
        bar.addView(close, size, size);
        mCloseButton = close;

        root.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View secondMenu = createSecondMenuView(context, root);
        if (secondMenu != null) {
            root.addView(secondMenu);
        }
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * The close button leaves the overlay the way Back does.
     */
    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            getActivity().onBackPressed();
        }
    }
}
