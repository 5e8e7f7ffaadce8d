package de.dalrolia.aim.controller.master.cfg;

/**
 * Exception that signals a condition which can be ignored.
 */
public class IgnoreThisException extends Exception {

}
