/*
 * Describes one worker target that jobs can be sent to, and how to reach it. The configured host
 * and source addresses are resolved into address sets, which connect and containsIp then use. A
 * slave named BIC_SLAVE, or one with connection type BUILTIN, gets no address resolution and
 * always reports the host name BIC_SLAVE. A BOM slave resolves its host name again each time it is
 * used instead of caching addresses. Job counts per slave are kept in the shared LockDaemon,
 * through SyncSlave objects built for each call.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtrlSlave extends Slave implements Comparable<CtrlSlave>
{
  private static Log log = LogFactory.getLog("master.CtrlSlave");

  public enum Type
  {
    SLAVE, BOMSLAVE
  }

  public enum ConnectionType
  {
    LOGPROT, CLIENTCONNECTION, BUILTIN
  }

  /**
   * ips holds the resolved addresses of the host name, and srcIps holds extra addresses that also
   * identify this slave. lastIp is the address of the last successful connect, tried first by
   * connect; every call to setIp clears it.
   */
  private Set<InetAddress> ips = new HashSet<InetAddress>();
  private Set<InetAddress> srcIps = new HashSet<InetAddress>();
  private InetAddress lastIp = null;
  private boolean isLocal = false;
  private ConnectionType connectionType = ConnectionType.LOGPROT;
  private LockDaemon ld;
  private Type type = Type.SLAVE;

  public CtrlSlave(CfgSlaveEntry cfgSlave, LockDaemon ld) throws UnknownHostException
  {
    this(cfgSlave.getName(), cfgSlave.getHost(), cfgSlave.getPort(), cfgSlave.getMax(), cfgSlave.getConnection(),
        cfgSlave.getType(), cfgSlave.getSrcAddress(), ld);

  }

  private CtrlSlave(String name, String host, int port, int max, ConnectionType ct, Type type, String srcAddress,
      LockDaemon ld) throws UnknownHostException
  {
    super(name, host, port, max);
    update(ct, type);
    this.ld = ld;

    if (srcAddress != null)
    {
      log.debug("setting src addresses: " + srcAddress);
      String[] src = srcAddress.split("[ \t,;]");
      String s;
      for (int x = 0; x < src.length; x++)
      {
        s = src[x].trim();
        if (s.length() > 0)
          try
          {
            setIp(s, true);
          }
          catch (UnknownHostException e)
          {
            log.warn("src host <" + s + "> for slave " + getName() + ": " + e);
          }
      }
    }
  }

  /**
   * Applies changed configuration to an existing slave. The host addresses are rebuilt in update,
   * and the source addresses are cleared and rebuilt here. The lock state in the LockDaemon is
   * left as it is.
   */
  public void updateSlave(CfgSlaveEntry cse) throws UnknownHostException
  {
    setHostname(cse.getHost());
    setPort(cse.getPort());
    setMax(cse.getMax());
    update(cse.getConnection(), cse.getType());

    srcIps.clear();
    String srcAddress = cse.getSrcAddress();

    if (srcAddress != null)
    {
      log.debug("setting src addresses: " + srcAddress);
      String[] src = srcAddress.split("[ \t,;]");
      String s;
      for (int x = 0; x < src.length; x++)
      {
        s = src[x].trim();
        if (s.length() > 0)
          try
          {
            setIp(s, true);
          }
          catch (UnknownHostException e)
          {
            log.warn("src host <" + s + "> for slave " + getName() + ": " + e);
          }
      }
    }

  }

  /**
   * type is stored before setIp runs, because setIp skips address resolution for BOM slaves and
   * reads the new type. For ordinary slaves, ips is cleared and refilled, and isLocal is worked
   * out again from the new addresses.
   */
  private void update(ConnectionType ct, Type type) throws UnknownHostException
  {
    this.type = type;
    String host = getHostname();
    if (!(getName().equalsIgnoreCase("BIC_SLAVE") || ct == ConnectionType.BUILTIN))
    {
      ips.clear();
      setIp(host, false);
      setConnection(ct);
    }
    else
    {
      isLocal = false;
      setConnection(ConnectionType.BUILTIN);
    }
  }

  /**
   * A BOM slave resolves its host name fresh and tries each address in turn. Other slaves try
   * lastIp first and then each cached address in ips. The first socket that connects is returned.
   * If every attempt fails, the last failure from the address loop is thrown. If there was no
   * address to try at all, an IOException saying the host cannot be resolved is thrown instead. A
   * failure on lastIp is logged but not kept as last.
   */
  public Socket connect(Ediboss ediboss) throws IOException, InterruptedException
  {
    log.debug("CtrlSlave.connect start:");
    IOException last = null;
    if (isBomSlave())
    {
      InetAddress[] ia = InetAddress.getAllByName(getHostname());
      for (int x = 0; x < ia.length; x++)
        try
        {
          return connectTo(ediboss, ia[x]);
        }
        catch (IOException e)
        {
          log.warn("No connect to slave (" + ia[x].getHostAddress() + ") possible.");
          last = e;
        }
    }
    else
    {
      if (lastIp != null)
        try
        {
          return connectTo(ediboss, lastIp);
        }
        catch (IOException e)
        {
          log.warn(String.format("No connect to last slave (%s, %s) possible. (%s)", lastIp.getHostName(),
              lastIp.getHostAddress(), e.getMessage()));
        }
      Iterator<InetAddress> it = ips.iterator();
      InetAddress currentIp;
      while (it.hasNext())
      {
        currentIp = it.next();
        try
        {
          return connectTo(ediboss, currentIp);
        }
        catch (IOException e)
        {
          log.warn("No connect to slave (" + currentIp.getHostAddress() + ") possible.");
          last = e;
        }
      }
    }
    if (last == null)
      throw new IOException("Can not resolv hostname: " + getHostname());
    throw last;
  }

  /**
   * Connects in non-blocking mode with a selector, so the connect timeout can be enforced and an
   * interrupt can stop the wait. The timeout is given in seconds; for example, a timeout of 5 sets
   * a deadline 5000 ms ahead. With a timeout of 0, wait stays 0 and select(0) waits with no limit.
   * On success the channel is switched back to blocking mode, the read/write timeout is set, and
   * the address is remembered as lastIp. On any failure the channel is closed before the exception
   * is passed on.
   */
  private Socket connectTo(Ediboss ediboss, InetAddress ip) throws IOException, InterruptedException
  {
    SocketChannel sc;

    sc = SocketChannel.open();
    try
    {
      sc.configureBlocking(false);
      sc.socket().setSoTimeout(1000 * ediboss.getIpcConnectTimeout());
      sc.socket().setTcpNoDelay(ediboss.getIpcNoDelay());

      Selector s = Selector.open();

      try
      {
        sc.register(s, SelectionKey.OP_CONNECT);

        boolean connected = sc.connect(new InetSocketAddress(ip, getPort()));
        long timeout = 1000L * ediboss.getIpcConnectTimeout();
        long deadline = System.currentTimeMillis() + timeout;

        while (!connected)
        {
          long wait = 0;
          if (timeout > 0)
          {
            wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
              throw new SocketTimeoutException("connect timed out: " + ip.getHostAddress());
          }
          int rc = s.select(wait);

          // The interrupt flag is checked after each select, so an interrupted worker stops
          // waiting for the connect.
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

          if (rc > 0)
          {
            Iterator<SelectionKey> it = s.selectedKeys().iterator();

            while (it.hasNext() && !connected)
            {
              // finishConnect completes the pending connect once the key reports it is
              // connectable.
              if (it.next().isConnectable() && sc.finishConnect())
                connected = true;
            }
          }
        }
      }
      finally
      {
        s.close();
      }
      sc.socket().setSoTimeout(1000 * ediboss.getIpcRwTimeout());
      lastIp = ip;
      sc.configureBlocking(true);

      if (log.isDebugEnabled())
        log.debug("ipcConnectTineout: " + 1000 * ediboss.getIpcConnectTimeout() + ", ipcRwTimeout: "
            + 1000 * ediboss.getIpcRwTimeout() + ", ipcRwTimeout: " + 1000 * ediboss.getIpcRwTimeout() + ", ipcNoDelay: "
            + ediboss.getIpcNoDelay());

      if (log.isDebugEnabled())
        log.debug("CtrlSlave.connect end: " + sc.socket());
    }
    catch (IOException e)
    {
      sc.close();
      throw e;
    }
    catch (InterruptedException e)
    {
      sc.close();
      throw e;
    }

    return sc.socket();
  }

  /**
   * Releases running-job locks one at a time until the LockDaemon counts none for this slave. A
   * LockException is only logged, and the loop checks the count again.
   */
  public void removeAllJobLocks()
  {
    while (size() > 0)
      try
      {
        if (log.isTraceEnabled())
          log.trace("CtrlSlave:removeAllJobLocks[slave=" + getName() + "]: unlocked slave.");
        delRunningJob();
      }
      catch (LockException e)
      {
        log.info("delRunningJob", e);
      }
  }

  /**
   * Each job-count call wraps this slave in a new SyncSlave and passes it to the shared
   * LockDaemon. addActiveJob uses addLock, the running-job methods use globalLock and
   * globalUnLock, and size reads getCurrent.
   */
  public void addActiveJob()
  {
    ld.addLock(new SyncSlave(this));
  }

  public void addRunningJob() throws LockException
  {
    ld.globalLock(new SyncSlave(this));
  }

  public void delRunningJob() throws LockException
  {
    ld.globalUnLock(new SyncSlave(this));
  }

  public int size()
  {
    return ld.getCurrent(new SyncSlave(this));
  }

  /**
   * Resolves hostname and adds every address to srcIps when src is true, otherwise to ips.
   * Resolving the host (src false) resets isLocal first, while source addresses can only set it to
   * true. A null or empty name throws UnknownHostException. A BOM slave returns before resolving,
   * so its sets stay as they were.
   */
  private void setIp(String hostname, boolean src) throws UnknownHostException
  {
    if (hostname == null || hostname.length() <= 0)
      throw new UnknownHostException("no hostname");
    if (!src)
      isLocal = false;
    lastIp = null;
    if (isBomSlave())
      return;

    InetAddress[] ia = InetAddress.getAllByName(hostname);
    for (int x = 0; x < ia.length; x++)
    {
      if (src)
        srcIps.add(ia[x]);
      else
        ips.add(ia[x]);
      if (!isLocal && isLocalAddress(ia[x]))
        isLocal = true;
    }
  }

  public boolean isLocal()
  {
    return isLocal;
  }

  /**
   * A BUILTIN slave never matches. For an ordinary slave, a local address matches exactly when the
   * slave itself is local, so any loopback or interface address points to the local slave.
   * Otherwise the address must be in ips or srcIps. A BOM slave resolves its host name again and
   * matches either an equal address or, for a local ip, any local resolved address. A resolution
   * failure counts as no match.
   */
  public boolean containsIp(InetAddress ip)
  {
    if (getConnectionType() == ConnectionType.BUILTIN)
      return false;
    boolean isLocal = isLocalAddress(ip);
    if (isLocal && !isBomSlave())
      return this.isLocal();
    if (ips.contains(ip))
      return true;
    if (srcIps.contains(ip))
      return true;
    if (isBomSlave())
      try
      {
        InetAddress[] ia = InetAddress.getAllByName(getHostname());
        for (int x = 0; x < ia.length; x++)
        {
          if (ip.equals(ia[x]))
            return true;
          if (isLocal && isLocalAddress(ia[x]))
            return true;
        }
        return false;
      }
      catch (UnknownHostException e)
      {
        return false;
      }
    return false;
  }

  public void setConnection(ConnectionType ct)
  {
    this.connectionType = ct;
  }

  public ConnectionType getConnectionType()
  {
    return connectionType;
  }

  public Type getType()
  {
    return type;
  }

  public boolean isBomSlave()
  {
    return type == Type.BOMSLAVE;
  }

  /**
   * BUILTIN slaves always report BIC_SLAVE, whatever host was configured.
   */
  @Override
  public String getHostname()
  {
    if (getConnectionType() == ConnectionType.BUILTIN)
      return "BIC_SLAVE";
    return super.getHostname();
  }

  /**
   * Builds a text description for logs. BUILTIN slaves show only the name and the call limit.
   * Others show connection type, host addresses (except for BOM slaves), source addresses, and
   * BOM, LOCAL or REMOTE.
   */
  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    if (getConnectionType() != ConnectionType.BUILTIN)
    {
      buf.append(super.toString());
      buf.append("\nConnType: ");
      buf.append(connectionType);
      if (!isBomSlave())
      {
        buf.append(", [");
        boolean first = true;
        Iterator<InetAddress> it = ips.iterator();
        while (it.hasNext())
        {
          if (first)
            first = false;
          else
            buf.append(", ");
          buf.append(it.next().getHostAddress());
        }
        buf.append("]");
      }
      if (srcIps.size() > 0)
      {
        buf.append(", src[");
        boolean first = true;
        Iterator<InetAddress> it = srcIps.iterator();
        while (it.hasNext())
        {
          if (first)
            first = false;
          else
            buf.append(", ");
          buf.append(it.next().getHostAddress());
        }
        buf.append("]");
      }

      if (type == Type.BOMSLAVE)
        buf.append(", BOM-Slave! ");
      else if (isLocal)
        buf.append(", LOCAL");
      else
        buf.append(", REMOTE");
    }
    else
    {
      buf.append(getName());
      buf.append(", BUILTIN, maxCalls: ");
      buf.append(getMax());
    }

    return buf.toString();
  }

  /**
   * An address is local if it is a loopback address or equals an address of any network interface
   * of this machine. If the interfaces cannot be listed, the address counts as not local.
   */
  private static boolean isLocalAddress(InetAddress address)
  {
    if (address == null)
      return false;
    if (address.isLoopbackAddress())
      return true;
    try
    {
      Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
      while (eni.hasMoreElements())
      {
        Enumeration<InetAddress> eia = eni.nextElement().getInetAddresses();
        while (eia.hasMoreElements())
          if (eia.nextElement().equals(address))
            return true;
      }
      return false;
    }
    catch (SocketException e)
    {
      return false;
    }
  }

  /**
   * Orders ordinary slaves first, then BOM slaves, then BUILTIN slaves, and sorts by name within
   * each group; for example, a regular slave named Z sorts before a BOM slave named A.
   */
  @Override
  public int compareTo(CtrlSlave slave)
  {
    if (getConnectionType() == ConnectionType.BUILTIN && slave.getConnectionType() != ConnectionType.BUILTIN)
      return 1;
    if (getConnectionType() != ConnectionType.BUILTIN && slave.getConnectionType() == ConnectionType.BUILTIN)
      return -1;
    if (isBomSlave() && !slave.isBomSlave())
      return 1;
    if (!isBomSlave() && slave.isBomSlave())
      return -1;
    return getName().compareTo(slave.getName());
  }
}
