/*
 * Shows the redirect screen and logs a banner-load event. Its button logs a download event and
 * then opens a web link through an ACTION_VIEW intent.
 */
package in.redbus.unreserved.root;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import in.redbus.unreserved.GAEvents;
import in.redbus.unreserved.R;

public final class RedirectionActivity extends AppCompatActivity {
    private static final void openDownloadLink(RedirectionActivity redirectionActivity, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://short.example/app"));
        // The event is sent before startActivity, so it is logged even when startActivity throws
        // because no app can handle the link.
        GAEvents.Companion.sendEventForBanner("Download rb", "rb redirect");
        redirectionActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        GAEvents.Companion.sendEventForBanner("banner load", "rb app banner");
        setContentView(R.layout.redirect_screen_to_rbapp);
        findViewById(R.id.button2).setOnClickListener(view -> openDownloadLink(this, view));
    }
}
