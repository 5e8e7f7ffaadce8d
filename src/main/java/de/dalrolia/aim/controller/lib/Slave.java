package de.dalrolia.aim.controller.lib;

/**
 * Identity and capacity of a slave host: name, host name, port and the
 * maximum number of parallel function calls.
 */
public class Slave
{
  private String name;
  private String hostname;
  private int port;
  private int max;

  public Slave(String name, String hostname, int port, int max)
  {
    this.name = name;
    this.hostname = hostname;
    this.port = port;
    this.max = max;
  }

  public String getName()
  {
    return name;
  }

  public String getHostname()
  {
    return hostname;
  }

  public void setHostname(String hostname)
  {
    this.hostname = hostname;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  /** @return maximum number of parallel function calls */
  public int getMax()
  {
    return max;
  }

  public void setMax(int max)
  {
    this.max = max;
  }

  @Override
  public String toString()
  {
    return "Slave " + name + " (" + hostname + ':' + port + ", max " + max + ')';
  }
}
