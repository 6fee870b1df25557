package ca.sytera.license.bus

/**
 * Carries the index of one question, fixed at construction.
 */
class DisplayQuestion(val questionNumber: Int)
