package com.alvavex.fulfillmentkit.model

/**
 * The categories (GET categories); the app reads no field of it yet.
 */
class Categories
