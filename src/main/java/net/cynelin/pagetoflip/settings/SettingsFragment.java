/*
 * Builds the settings page by hand into one container. refresh clears it and adds one section for
 * each name in R.array.settings_modules, so every row shows the preferences as they are at that
 * moment. A LanguagesRequest on a worker thread fills mLanguages and triggers a rebuild. While the
 * fragment is resumed, any preference change also triggers one, which is how a tap that commits a
 * value redraws its own checkbox. A login is queued on LoginTaskQueue, and its outcome reaches the
 * page only through the login and access-token preferences changing.
 */
package net.cynelin.pagetoflip.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.BaseFragment;
import net.cynelin.pagetoflip.CategoryBrowser;
import net.cynelin.pagetoflip.MainMenuFragmentActivity;
import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.LoginTask;
import net.cynelin.pagetoflip.network.LoginTaskQueue;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The settings, in the order R.array.settings_modules names them: the issues' languages the
 * browser shows, the app's language, tracking, push, login and logout, restoring purchases. Each
 * change is stored at once, and the page is built again from the stored state.
 */
public class SettingsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        LanguagesRequest.OnLanguagesListener {

    /**
     * This key must stay equal to the one LanguageSettings.getEnabledLanguages reads, or the
     * browser would never see the choice.
     */
    private static final String ENABLED_LANGUAGES = "net.cynelin.pagetoflip.enabled_languages";
    /**
     * Tracking counts as on until a value is stored.
     */
    private static final String TRACKING_ENABLED = "TRACKING_ENABLED";

    private interface OnCheckListener {
        void onCheck(boolean checked);
    }

    /**
     * Set in onCreateView. onResume and onPause use it, so they rely on the view having been
     * created first.
     */
    private SharedPreferences mPrefs;
    private ViewGroup mContent;
    /**
     * Empty until the LanguagesRequest answers, so the first build shows the languages header with
     * no rows.
     */
    private String[] mLanguages = new String[0];
    /**
     * True from a login submit until the access-token key changes or the login key is removed.
     * Only while it is true does a removed login key count as a failed login.
     */
    private boolean mLoginPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.settings, container, false);
        mContent = (ViewGroup) contentView.findViewById(R.id.content);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The request reads the provider off the main thread and answers through onLanguages on
        // that same worker thread.
        new Thread(new LanguagesRequest(getActivity(), this)).start();
        refresh();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed. Changes made while paused are picked up
        // by the refresh that follows.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The stored issues' languages, from a worker thread.
     */
    @Override
    public void onLanguages(final String[] languages) {
        // A detached fragment drops the answer, as there is no activity to run it on.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assigning on the main thread means only the main thread ever touches
                    // mLanguages.
                    mLanguages = languages;
                    refresh();
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A login ends with its access token, or is forgotten by the login service when the
        // server refused it.
        if (LoginTask.PREF_KEY_LOGIN.equals(key) && mLoginPending && !prefs.contains(key)) {
            Toast.makeText(getActivity(), R.string.settings_login_failed, Toast.LENGTH_LONG).show();
            mLoginPending = false;
        } else if (LoginTask.PREF_KEY_ACCESS_TOKEN.equals(key)) {
            mLoginPending = false;
        }
        // Every preference change rebuilds the page, even one made outside this screen.
        refresh();
    }

    private void refresh() {
        // Returns early before onCreateView has set mContent, and after the fragment has left its
        // activity, e.g. for a late language answer.
        if (mContent == null || getActivity() == null) {
            return;
        }
        // The page is rebuilt from nothing, so no row keeps a listener with an outdated checked
        // value.
        mContent.removeAllViews();
        // Names the page does not know add nothing, so the array alone decides which sections
        // appear and in what order.
        for (String module : getResources().getStringArray(R.array.settings_modules)) {
            if ("languages".equals(module)) {
                addLanguages();
            } else if ("app_language".equals(module)) {
                addAppLanguages();
            } else if ("tracking".equals(module)) {
                addCheckbox(getString(R.string.settings_tracking), mPrefs.getBoolean(TRACKING_ENABLED, true), new OnCheckListener() {
                    @Override
                    public void onCheck(boolean checked) {
                        // The commit calls onSharedPreferenceChanged, which redraws the row with
                        // its new state.
                        mPrefs.edit().putBoolean(TRACKING_ENABLED, checked).commit();
                    }
                });
            } else if ("push".equals(module)) {
                addCheckbox(getString(R.string.settings_push), PageToFlip.isPushEnabled(), new OnCheckListener() {
                    @Override
                    public void onCheck(boolean checked) {
                        if (checked) {
                            PageToFlip.setPushEnabled(getActivity(), CategoryBrowser.class);
                        } else {
                            PageToFlip.setPushDisabled(getActivity());
                        }
                        // Push state is not a preference this page listens to, so the row must
                        // rebuild the page itself.
                        refresh();
                    }
                });
            } else if ("login".equals(module)) {
                addLogin();
            } else if ("restore_purchases".equals(module)) {
                addRow(getString(R.string.settings_restore_purchases)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restorePurchases();
                    }
                });
            }
        }
    }

    private void addHeader(int title) {
        TextView header = new TextView(getActivity());
        header.setText(title);
        header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        header.setPadding(0, getResources().getDimensionPixelSize(R.dimen.info_dialog_padding), 0, 0);
        mContent.addView(header);
    }

    private View addRow(String title) {
        // Every row uses the checkbox layout; plain rows only hide the box.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.settings_checkbox, mContent, false);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        row.findViewById(R.id.checkbox).setVisibility(View.GONE);
        mContent.addView(row);
        return row;
    }

    private void addCheckbox(String title, final boolean checked, final OnCheckListener listener) {
        View row = addRow(title);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(checked);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is the opposite of the one captured when the row was built. This
                // holds because each change leads to a rebuild that captures the new value.
                listener.onCheck(!checked);
            }
        });
    }

    /**
     * The languages of the stored issues. With R.bool.multi_language_enabled each can be turned on
     * and off; otherwise the chosen one is the only one.
     */
    private void addLanguages() {
        addHeader(R.string.settings_content_selection);
        String[] stored = LanguageSettings.getEnabledLanguages(getActivity());
        // When nothing is stored yet, no language counts as enabled and every box starts
        // unchecked.
        final List<String> enabled = new ArrayList<String>(Arrays.asList(stored != null ? stored : new String[0]));
        final boolean multi = getResources().getBoolean(R.bool.multi_language_enabled);
        for (final String language : mLanguages) {
            if (TextUtils.isEmpty(language)) {
                continue;
            }
            // Shown in the device's language, e.g. "de" reads "German" on an English device.
            addCheckbox(new Locale(language).getDisplayLanguage(), enabled.contains(language), new OnCheckListener() {
                @Override
                public void onCheck(boolean checked) {
                    // Multi: enabled [de, en] and a tap on de (checked false) leaves [en]. Single:
                    // enabled [de] and a tap on en leaves [en]. A tap on the checked one keeps it,
                    // so it cannot be turned off.
                    if (!multi) {
                        enabled.clear();
                    }
                    enabled.remove(language);
                    if (checked || !multi) {
                        enabled.add(language);
                    }
                    // ArrayUtils.toString writes the list as "{de,en}", the form LanguageSettings
                    // splits. "[]" would be used only for a null array, which toArray never
                    // returns.
                    mPrefs.edit().putString(ENABLED_LANGUAGES, ArrayUtils.toString(enabled.toArray(), "[]")).commit();
                }
            });
        }
    }

    /**
     * The app's own language, from R.array.languages; each is named in itself.
     */
    private void addAppLanguages() {
        addHeader(R.string.settings_language);
        // Without a forced language, the device's language counts as the current one.
        String current = mPrefs.getString(Application.FORCE_LOCALE_LANG, Locale.getDefault().getLanguage());
        for (String language : getResources().getStringArray(R.array.languages)) {
            final Locale locale = new Locale(language);
            // Each language is named in its own locale, e.g. "de" always reads "Deutsch".
            addCheckbox(locale.getDisplayLanguage(locale), language.equals(current), new OnCheckListener() {
                @Override
                public void onCheck(boolean checked) {
                    // Applied whether or not the row was checked, so tapping the current language
                    // applies it again. The menu and this page are then redrawn in the new
                    // language.
                    Application.updateLanguage(getActivity(), locale);
                    if (getActivity() instanceof MainMenuFragmentActivity) {
                        ((MainMenuFragmentActivity) getActivity()).refreshMenu();
                    }
                    refresh();
                }
            });
        }
    }

    /**
     * Logged in: the account and a logout; otherwise the fields to log in with.
     */
    private void addLogin() {
        View login = LayoutInflater.from(getActivity()).inflate(R.layout.settings_login, mContent, false);
        mContent.addView(login);
        String encoded = mPrefs.getString(LoginTask.PREF_KEY_LOGIN, null);
        View loggedIn = login.findViewById(R.id.loggedIn);
        View form = login.findViewById(R.id.container);
        if (encoded != null) {
            // The stored login is "Basic " and the Base64 of "account:password".
            String account = new String(Base64.decode(encoded.substring(encoded.indexOf(' ') + 1), Base64.NO_WRAP));
            account = account.substring(0, account.indexOf(':'));
            ((TextView) login.findViewById(R.id.title)).setText(getString(R.string.settings_loggedin_as_s, account));
            form.setVisibility(View.GONE);
            loggedIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLogout();
                }
            });
            // A logged-in page shows no login fields, so their setup below is skipped.
            return;
        }
        loggedIn.setVisibility(View.GONE);
        final EditText account = (EditText) login.findViewById(android.R.id.text1);
        final EditText password = (EditText) login.findViewById(android.R.id.text2);
        login.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is checked before the password, so at most one field shows an error
                // per tap.
                if (TextUtils.isEmpty(account.getText())) {
                    account.setError(getString(R.string.settings_login_empty_account_field));
                } else if (TextUtils.isEmpty(password.getText())) {
                    password.setError(getString(R.string.settings_login_empty_password_field));
                } else {
                    Context context = getActivity();
                    // Set before queuing, so a later removal of the login key is read as a failure
                    // of this login.
                    mLoginPending = true;
                    // The account is trimmed but the password is taken as typed. Adding a task
                    // also starts the login service.
                    LoginTaskQueue.getInstance().add(LoginTask.newInstance(context,
                            account.getText().toString().trim(), password.getText().toString()), context);
                    Toast.makeText(context, R.string.settings_login_progress, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Logging out forgets the login and the access token, and the catalogue is synced without
     * them.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_logout_message)
                .setPositiveButton(R.string.settings_logout_dialog_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both keys go in one commit. Each removal calls
                        // onSharedPreferenceChanged, and the missing login makes the rebuilt page
                        // show the login form.
                        mPrefs.edit().remove(LoginTask.PREF_KEY_LOGIN).remove(LoginTask.PREF_KEY_ACCESS_TOKEN).commit();
                        HeaderProvider.removeHeaderField("X-AccessCode");
                        // This sync runs without the dropped credentials, so the catalogue is
                        // fetched as a logged-out user sees it.
                        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), getActivity());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Asks the store again, which binds it when it is not yet; the browsers then show the issues'
     * buttons by what the store owns now.
     */
    private void restorePurchases() {
        // The application context outlives the fragment, so the notification below still goes out
        // if the user leaves the page before the store answers.
        final Context context = getActivity().getApplicationContext();
        // This form is indeterminate and cannot be cancelled by the user, so it stays up until the
        // store query answers.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null,
                getString(R.string.settings_restore_purchases_progress), true);
        IabHelper.queryInventoryAsync(getActivity(), new InventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                progress.dismiss();
                Uri documents = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(context.getPackageName() + ".documents").build();
                // The notification is sent whether the query succeeded or failed.
                context.getContentResolver().notifyChange(documents, null);
                // The result dialog appears only if the fragment is still attached when the store
                // answers.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.settings_restore_purchases_title)
                            .setMessage(result.isSuccess() ? R.string.iap_purchases_restored : R.string.iap_error)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                }
            }
        });
    }
}
