package ca.sytera.license.bus

/**
 * Carries a single Int, i, fixed at construction.
 */
class DisplayQuestion(val i: Int)
