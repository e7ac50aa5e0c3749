/*
 * Part of the console start (the device around the app): runs the services the app asks for as
 * Android would: created on the first start, started with each intent, destroyed on stop.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Services {

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Runs the starts and stops asked for since the last call; tells each to the listener. */
    @SuppressWarnings("unchecked")
    public void update(Application app, Consumer<Intent> started, Consumer<Intent> stopped) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.accept(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            // Start ids count across all services and recreations here; Android numbers them per
            // service.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped.accept(intent);
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }
}
