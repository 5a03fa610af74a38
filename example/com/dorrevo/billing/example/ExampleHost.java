/*
 * Runs the example end to end under Robolectric. It turns the system properties into a store
 * catalog and launches ExampleActivity with the product ids. It then walks the manager through a
 * product update, a purchase of the first product, a purchase update and a consume of that
 * product. After each request, idle runs the main looper so that the store's posted answers reach
 * the activity's callbacks before the next step starts.
 */
package com.dorrevo.billing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.Appstore;
import com.dorrevo.billing.google.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of the example, under Robolectric: it lists the products (-Dproducts, each
 * id:title:price) in the stand-in of the store (-Dstore), starts ExampleActivity and then does
 * what a user would. It never makes a purchase paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() {
        String store = System.getProperty("store");
        List<String> listing = new ArrayList<String>();
        ArrayList<String> products = new ArrayList<String>();
        // Each comma-separated entry is id:title:price. All its fields go into the flat listing
        // and only the id goes into the product list, so "gems:100 Gems:0.99" adds three listing
        // items and "gems".
        for (String product : System.getProperty("products").split(",")) {
            List<String> fields = Arrays.asList(product.split(":"));
            listing.addAll(fields);
            products.add(fields.get(0));
        }
        // The catalog has to be set before the activity starts, because onCreate already builds
        // the manager against it.
        if ("google".equals(store))
            PlayStore.setCatalog(listing.toArray(new String[0]));
        else
            Appstore.setCatalog(listing.toArray(new String[0]));

        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_STORE, store)
                .putStringArrayListExtra(ExampleActivity.EXTRA_PRODUCTS, products);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        idle();

        activity.billing.updateProductsList();
        idle();
        activity.billing.requestPurchase(products.get(0), activity);
        // When no store screen was started, the result step is skipped. Otherwise the screen is
        // answered RESULT_OK with no data, and the activity forwards that result to the manager.
        IntentForResult storeScreen = shadowOf(activity).getNextStartedActivityForResult();
        if (storeScreen != null)
            shadowOf(activity).receiveResult(storeScreen.intent, Activity.RESULT_OK, null);
        idle();
        activity.billing.updatePurchasesList();
        idle();
        activity.billing.consumeProduct(products.get(0));
        idle();
        // Taking the activity through destroy makes its onDestroy end the manager.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
