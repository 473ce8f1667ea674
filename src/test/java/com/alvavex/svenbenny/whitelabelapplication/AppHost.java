package com.alvavex.svenbenny.whitelabelapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.PlayBillingStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric as Android would: its services bound, Play's stand-in
 * registered; lays its screen out and reads its texts.
 */
final class AppHost {

    /** Binds the services, waits for the backend's config, and starts the launcher until the library has loaded. */
    static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FulfillmentService fulfillment = Robolectric.setupService(FulfillmentService.class);
        bind(app, FulfillmentService.class, fulfillment.onBind(null));
        bind(app, MIBDownloadService.class, Robolectric.setupService(MIBDownloadService.class).onBind(null));
        PlayBillingStandIn.register(app, new PlayBillingStandIn(app, new File("stubs/billing/play-catalogue.json")));
        waitFor(() -> fulfillment.isAppConfigReceived());
        return launch();
    }

    /** The launcher started last. */
    static ActivityController<MainActivity> current;

    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        current = controller;
        waitFor(() -> IssueManager.instance.isLoaded);
        layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Ends the launcher started last, so that it leaves the EventBus. */
    static void stop() {
        if (!current.get().isDestroyed()) {
            current.pause().stop().destroy();
        }
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    static void layout(View root) {
        shadowOf(getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts of the shown TextViews (and buttons), in the tree's order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown view of that id in the item whose title is that text. */
    static View itemView(View root, String title, int id) {
        if (root instanceof com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
                && title.contentEquals(((TextView) root.findViewById(R.id.product_title)).getText())) {
            return root.findViewById(id);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = itemView(((ViewGroup) root).getChildAt(i), title, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
