package com.alvavex.svenbenny.applib.events

/**
 * Posted when an issue has been parsed and is about to be shown.
 */
class MIBIssueAvailableEvent
