package de.dalrolia.aim.controller.lib;

/**
 * Declaration of a named job, made of job steps numbered from 1.
 */
public abstract class JobDcl
{
  private String name;

  public JobDcl(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * @param step step number, 1..n
   * @return the configuration of the step, null if there is none
   */
  public abstract JobStepCfg getJobStep(int step);

  @Override
  public String toString()
  {
    return name;
  }
}
