package com.alvavex.fulfillmentkit.model

/**
 * The answer of GET config/check_access; the app reads no field of it yet.
 */
class CheckAccess
