// Stand-in for the uni-app host (io.dcloud): the app's entry activity, a plain activity here.
// The host shows the app's privacy prompt; accepting it is what acceptPrivacyPrompt does for the
// host's own map and search parts.
package io.dcloud;

import android.app.Activity;
import android.content.Context;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.services.core.ServiceSettings;

public class PandoraEntryActivity extends Activity {

    public static void acceptPrivacyPrompt(Context context) {
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
    }
}
