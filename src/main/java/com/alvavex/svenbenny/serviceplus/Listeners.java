package com.alvavex.svenbenny.serviceplus;

import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;

import java.util.List;

/**
 * Callbacks of FulfillmentService's asynchronous calls.
 */
public class Listeners {

    public interface VerifyGooglePurchaseListener {
        /** The backend answered; success is true for a 2xx answer. */
        void onRequestSuccess(boolean success);

        /** The call failed (no answer). */
        void onRequestFail();
    }

    public interface LibraryListener {
        /** The library, its issues and the top-level folders, on the main thread. */
        void onLibraryLoaded(Library library, List<Issue> issues, List<Folders> folders);

        /** The backend could not be reached, on the main thread. */
        void onLibraryFail();
    }
}
