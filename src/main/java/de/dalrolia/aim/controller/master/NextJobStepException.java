/*
 * A checked exception carrying no message or data of its own.
 */
package de.dalrolia.aim.controller.master;

public class NextJobStepException extends Exception {

}
