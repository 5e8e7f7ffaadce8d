package de.dalrolia.aim.controller.master;

/*
 * Interface for function calls.
 */
public interface IFunctionCall
{
}
