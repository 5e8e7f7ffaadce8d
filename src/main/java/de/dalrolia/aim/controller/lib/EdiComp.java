package de.dalrolia.aim.controller.lib;

/**
 * One component of the EDI object of a job: a named file. Components are
 * ordered by their number, then by name. The setters of file name, size and
 * dates mark the value as changed until {@link #setSaved()}.
 */
public class EdiComp implements Comparable<EdiComp>
{
  private Job job;
  private int creationJs;
  private String name;
  private String fileName;
  private int num;
  private long size = 0;
  /** seconds since the epoch */
  private int creationDate = 0;
  /** seconds since the epoch */
  private int modificationDate = 0;
  private boolean dirtyFile = true;
  private boolean dirtySize = false;
  private boolean dirtyCDate = false;
  private boolean dirtyMDate = false;

  /**
   * a new component, its file name is not yet saved
   *
   * @param job the job, may be null
   * @param creationJs the step that created the component
   * @param name name of the component
   * @param fileName name of the file
   * @param num number of the component
   */
  public EdiComp(Job job, int creationJs, String name, String fileName, int num)
  {
    this.job = job;
    this.creationJs = creationJs;
    this.name = name;
    this.fileName = fileName;
    this.num = num;
  }

  /**
   * copy for another job
   *
   * @param other the component to copy
   * @param job the job of the copy, may be null
   */
  public EdiComp(EdiComp other, Job job)
  {
    this.job = job;
    this.creationJs = other.creationJs;
    this.name = other.name;
    this.fileName = other.fileName;
    this.num = other.num;
    this.size = other.size;
    this.creationDate = other.creationDate;
    this.modificationDate = other.modificationDate;
    this.dirtyFile = other.dirtyFile;
    this.dirtySize = other.dirtySize;
    this.dirtyCDate = other.dirtyCDate;
    this.dirtyMDate = other.dirtyMDate;
  }

  /** @return a copy for the job */
  public EdiComp clone(Job job)
  {
    return new EdiComp(this, job);
  }

  /** orders by number, then by name */
  @Override
  public int compareTo(EdiComp o)
  {
    if (num != o.num)
      return num < o.num ? -1 : 1;
    if (name == null || o.name == null)
      return name == null ? (o.name == null ? 0 : -1) : 1;
    return name.compareTo(o.name);
  }

  public String getName()
  {
    return name;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
    dirtyFile = true;
  }

  /** @return size in bytes */
  public long getSize()
  {
    return size;
  }

  public void setSize(long size)
  {
    this.size = size;
    dirtySize = true;
  }

  public int getNum()
  {
    return num;
  }

  public void setNum(int num)
  {
    this.num = num;
  }

  /** @return seconds since the epoch */
  public int getCreationDate()
  {
    return creationDate;
  }

  public void setCreationDate(int creationDate)
  {
    this.creationDate = creationDate;
    dirtyCDate = true;
  }

  /** @return seconds since the epoch */
  public int getModificationDate()
  {
    return modificationDate;
  }

  public void setModificationDate(int modificationDate)
  {
    this.modificationDate = modificationDate;
    dirtyMDate = true;
  }

  /** @return the step that created the component */
  public int getCreationJs()
  {
    return creationJs;
  }

  /** @return the id of the job, 0 without job */
  public long getJobId()
  {
    return job == null ? 0 : job.getId();
  }

  public boolean isDirtyFile()
  {
    return dirtyFile;
  }

  public boolean isDirtySize()
  {
    return dirtySize;
  }

  public boolean isDirtyCDate()
  {
    return dirtyCDate;
  }

  public boolean isDirtyMDate()
  {
    return dirtyMDate;
  }

  /** marks all values as saved */
  public void setSaved()
  {
    dirtyFile = dirtySize = dirtyCDate = dirtyMDate = false;
  }

  @Override
  public String toString()
  {
    return name + '=' + fileName + " (num " + num + ", size " + size + ", step " + creationJs + ')';
  }
}
