package ir.alrorel.app;

import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Native plugins
        if (StoreBilling.plugin != null) {
            // Skipped when StoreBilling.plugin is null.
            registerPlugin(StoreBilling.plugin);
        }
        registerPlugin(StoreActionsPlugin.class);
        registerPlugin(FamilyNotificationsPlugin.class);
        registerPlugin(FocusActivityPlugin.class);
        registerPlugin(FileExportPlugin.class);
        registerPlugin(SmsCodePlugin.class);
        registerPlugin(HomeWidgetPlugin.class);

        // Plugins must be registered above this call, since the bridge is built here and loads
        // only plugins registered so far.
        super.onCreate(savedInstanceState);

        // Keep the app's content out of the system Recents preview.
        // Recents still works, but shows a blank task thumbnail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
    }
}
