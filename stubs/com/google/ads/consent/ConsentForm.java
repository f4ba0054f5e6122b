// Stand-in for the consent SDK, which no registry here serves: only what the app calls.
// show() asks in a plain dialog for one of the options that the builder enabled, stores the
// choice in ConsentInformation and reports it through onConsentFormClosed; cancelling reports
// UNKNOWN.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        options = builder.options;
    }

    /**
     * No form is fetched here; the listener hears it is loaded on the next main-looper turn, where
     * the SDK downloads the form and can report onConsentFormError.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (options.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads");
        }
        new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closed(options.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        closed(ConsentStatus.UNKNOWN);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    private void closed(ConsentStatus status) {
        if (status != ConsentStatus.UNKNOWN) {
            ConsentInformation.getInstance(context).setConsentStatus(status);
        }
        // userPrefersAdFree is always false in this stub, while the SDK reports the user's ad-free
        // choice.
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private final List<ConsentStatus> options = new ArrayList<>();

        /**
         * The privacy policy URL is ignored here; the SDK's form shows it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
