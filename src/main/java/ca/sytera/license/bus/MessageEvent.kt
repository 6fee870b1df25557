/*
 * Declares an empty class with no fields or methods.
 */
package ca.sytera.license.bus

class MessageEvent {
}
