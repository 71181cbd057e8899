/*
 * Builds the dialog's text once in the constructor: the app label and version, then the company,
 * visitor and device ids, one per line. onCreate shows that text under the app name as title, and
 * the close view dismisses the dialog.
 */
package support;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The developer dialog: shows the ids this install is known by, for checking a setup.
 */
public class InAppDialog extends Dialog {
    private final String details;
    private final String appName;

    public InAppDialog(WeakReference<Activity> activityRef, String visitorId, String devId, String companyId,
                       String appLabel, String appVersionName, String appName) {
        super(activityRef.get());
        this.appName = appName;
        // Plain string joining writes a null id as the text null, as in "Visitor id: null".
        this.details = "App: " + appLabel + " " + appVersionName
                + "\nCompany id: " + companyId
                + "\nVisitor id: " + visitorId
                + "\nDevice id: " + devId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views can be looked up only after setContentView; before it, findViewById returns
        // null.
        setContentView(R.layout.in_app_dialog);
        ((TextView) findViewById(R.id.in_app_dialog_title)).setText(appName);
        ((TextView) findViewById(R.id.in_app_dialog_details)).setText(details);
        findViewById(R.id.in_app_dialog_close).setOnClickListener(view -> dismiss());
    }
}
