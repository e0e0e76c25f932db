/*
 * Privacy consent screen that keeps the user's pick in the static privacyOptIn, shared by the
 * activity and its PrivacyChoicesFragment. onCreate loads the stored value on a fresh start. The
 * fragment's radio buttons set the value to 0 or 1, and the confirm button saves it through
 * MainApp.setPrivacyOptIn and finishes. The intent's "activity" extra sets the mode:
 * "settingsActivity" shows the choices at once and allows Back. Any other value hides the choices
 * behind a modify button and blocks Back, so confirming is the only way out.
 */
package com.ralverio.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class PrivacyActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * -1 means unset, the radio buttons write 0 or 1, and a 2 can come from MainApp's automatic
     * opt-in. The field is static so the fragment reads and writes the same value.
     */
    private static int privacyOptIn = -1;
    private androidx.appcompat.app.ActionBar actionBar;

    /**
     * Each call adds one new choices fragment to the container; it runs on the modify click or
     * straight from onCreate on the settings path.
     */
    private void showPrivacyChoices() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.privacyChoicesContainer, new PrivacyChoicesFragment(), "privacyChoices");
        ft.commit();
    }

    /**
     * Example: with nothing stored and no radio clicked, -1 is saved as 1; a stored 2 that no
     * radio click changed is saved back as 2.
     */
    private void savePrivacyChoice() {
        // no choice made yet: default to opted in
        if(privacyOptIn==-1) privacyOptIn = 1;
        MainApp.setPrivacyOptIn(privacyOptIn);
    }

    private static void openPrivacyPolicy(Context context) {
        Intent web = new Intent(context, OpenPrivacyPolicyActivity.class);
        context.startActivity(web);
    }


    /**
     * Back is ignored unless the screen was opened from settings, so on first run it can only be
     * left by confirming.
     */
    @Override
    public void onBackPressed() {
        if(this.getIntent().getStringExtra("activity").equals("settingsActivity")) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        // Reloaded on each new create so the radio selection reflects the stored value, not a
        // leftover static one. A recreated screen keeps the pick its restored radio shows.
        if (savedInstanceState == null) privacyOptIn = MainApp.getPrivacyOptIn();

        String callingActivity = this.getIntent().getStringExtra("activity");

        final Button confirmButton = (Button) findViewById(R.id.confirmContinue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePrivacyChoice();
                finish();
            }
        });

        final Button modifySettingsButton = (Button) findViewById(R.id.modifySettings);
        modifySettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                modifySettingsButton.setVisibility(View.GONE);
                showPrivacyChoices();
            }
        });

        TextView privacyLink = (TextView) findViewById(R.id.privacyLink);
        String privLabel = "<u>" + getResources().getString(R.string.data_learn) + "</u>";
        privacyLink.setText(Html.fromHtml(privLabel));
        final PrivacyActivity activity = this;
        privacyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPrivacyPolicy(activity);
            }
        });

        TextView privacyTextView = (TextView) findViewById(R.id.privacyText2);

        // The settings path shows the choices straight away and uses the shorter confirm label;
        // the other path keeps them hidden until modify is clicked.
        if(callingActivity.equals("settingsActivity")) {
            modifySettingsButton.setVisibility(View.GONE);
            showPrivacyChoices();
            confirmButton.setText(R.string.data_confirm);
            privacyTextView.setText(R.string.data_choose);
        } else {
            confirmButton.setText(R.string.data_confirm_and_continue);
            privacyTextView.setText(R.string.data_cta);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Outside settings the home and up controls are removed from the action bar, so it offers
        // no way back either; no menu is inflated.
        if(!this.getIntent().getStringExtra("activity").equals("settingsActivity")) {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static class PrivacyChoicesFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.privacy_choices, container, false);

            boolean selectOption2 = false;

            // Trace: -1 and 1 check the second choice, while 0 and the automatic 2 check the
            // first.
            if (privacyOptIn == -1) selectOption2 = true;
            else if (privacyOptIn == 1) selectOption2 = true;


            RadioButton choice1 = (RadioButton) v.findViewById(R.id.privacyChoice1);
            choice1.setChecked(!selectOption2);
            String privLabel = "<b>" + getResources().getString(R.string.data_service_data_only) + "</b><br>" + getResources().getString(R.string.data_service_data_only_summary);
            choice1.setText(Html.fromHtml(privLabel));
            // Clicks change only the static value; nothing is stored until confirm calls
            // savePrivacyChoice.
            choice1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    privacyOptIn = 0;
                }
            });

            RadioButton choice2 = (RadioButton) v.findViewById(R.id.privacyChoice2);
            choice2.setChecked(selectOption2);
            privLabel = "<b>" + getResources().getString(R.string.data_service_and_additional) + "</b><br>" + getResources().getString(R.string.data_service_and_additional_summary);
            choice2.setText(Html.fromHtml(privLabel));
            choice2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    privacyOptIn = 1;
                }
            });

            return v;
        }
    }
}
