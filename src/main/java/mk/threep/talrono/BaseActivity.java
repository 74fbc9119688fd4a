package mk.threep.talrono;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talrono.android.api.action.JudoPayments;
import com.talrono.android.library.utils.LatLon;

import java.util.Properties;

/**
 * Base of the payment screens: sets up the payment library from the app's settings file and shows
 * the screen's fragment as its content.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties settings = JudoPayments.loadSettings(this);
        // Runs on every create, before the fragment is added. serverId must parse as an integer,
        // or creation throws NumberFormatException.
        JudoPayments.init(this, settings.getProperty("apiToken"), settings.getProperty("apiSecret"),
                settings.getProperty("judoId"), Integer.parseInt(settings.getProperty("serverId")));
        // After a restore the fragment manager re-creates the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, createFragment()).commit();
        }
    }

    public LatLon getLocation() {
        return LatLon.lastKnown(this);
    }
}
