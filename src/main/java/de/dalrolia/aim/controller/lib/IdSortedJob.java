package de.dalrolia.aim.controller.lib;

/**
 * Wraps a job so that jobs can be sorted by their id.
 */
public class IdSortedJob implements Comparable<IdSortedJob>
{
  private Job job;

  public IdSortedJob(Job job)
  {
    this.job = job;
  }

  public Job getJob()
  {
    return job;
  }

  @Override
  public int compareTo(IdSortedJob o)
  {
    return Long.compare(job.getId(), o.job.getId());
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof IdSortedJob && job.getId() == ((IdSortedJob) obj).job.getId();
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(job.getId());
  }
}
