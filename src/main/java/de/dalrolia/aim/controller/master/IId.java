package de.dalrolia.aim.controller.master;

/**
 * Return unique ID of this instance.
 */
public interface IId
{
   /**
    * Implementations must return a value unique among instances.
    */
   long getId();
}
