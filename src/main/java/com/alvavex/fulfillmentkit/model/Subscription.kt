package com.alvavex.fulfillmentkit.model

/**
 * A subscription product (GET subscription_products); the app reads no field of it yet.
 */
class Subscription
