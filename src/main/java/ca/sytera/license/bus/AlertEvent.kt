/*
 * Carries one media name string, fixed at construction.
 */
package ca.sytera.license.bus

class AlertEvent(val mediaName: String)
