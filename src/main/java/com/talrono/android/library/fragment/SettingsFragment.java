/*
 * Builds a settings screen with four actions. Change PIN and change cards open subclass-supplied
 * intents through startActivityWithSessionBundle. Clearing cards asks for confirmation, then wipes
 * all encrypted data held by CardAction, opens the home screen and finishes. Signing out only
 * opens home and finishes. Subclasses provide the three intents.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrono.android.api.action.CardAction;
import com.talrono.android.library.R;

public abstract class SettingsFragment extends BaseFragment {


    protected int getLayoutID(){
        return R.layout.settings;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        View v = LayoutInflater.from(this.getActivity()).inflate(this.getLayoutID(), container, false);

        // These two routes go through startActivityWithSessionBundle, unlike the home routes
        // below, which use plain startActivity.
        v.findViewById(R.id.changePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityWithSessionBundle(SettingsFragment.this.getChangePinIntent());
            }
        });

        v.findViewById(R.id.changeCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivityWithSessionBundle(SettingsFragment.this.getChangeCardIntent());
            }
        });

        v.findViewById(R.id.clearCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The Runnable is passed as the confirm action, so nothing is removed unless the
                // user confirms.
                SettingsFragment.this.showConfirmation(
                        SettingsFragment.this.getString(R.string.clear_title),
                        SettingsFragment.this.getString(R.string.clear_message),
                        true,
                        SettingsFragment.this.getString(R.string.clear_submit),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The wipe happens before home is started, so the home screen
                                // opens after the data is gone.
                                CardAction ca = CardAction.getInstance();
                                ca.removeAllEncryptedData(SettingsFragment.this.getContext());
                                startActivity(SettingsFragment.this.getHomeIntent());
                                SettingsFragment.this.getActivity().finish();
                            }
                        });
            }
        });

        v.findViewById(R.id.signOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Signing out removes no stored data; it only returns home and closes this
                // activity.
                startActivity(getHomeIntent());
                SettingsFragment.this.getActivity().finish();
            }
        });



        return v;
    }

    /**
     * Navigation targets supplied by each concrete settings screen.
     */
    public abstract Intent getHomeIntent();
    public abstract Intent getChangePinIntent();
    public abstract Intent getChangeCardIntent();

}
