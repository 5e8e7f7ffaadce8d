/*
 * Lists three status constants, START, RUN and READY, in that order.
 */
package de.dalrolia.aim.controller.master;

enum Status {
    START, RUN, READY
}
