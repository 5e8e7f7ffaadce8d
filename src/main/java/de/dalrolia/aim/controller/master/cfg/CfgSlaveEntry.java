package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;
import de.dalrolia.aim.controller.master.CtrlSlave;

import java.io.IOException;

public class CfgSlaveEntry {
   private String                   name;
   private String                   host = null;
   private int                      port = -1;
   private int                      max  = 4;
   private CtrlSlave.ConnectionType ct   = CtrlSlave.ConnectionType.LOGPROT;
   private CtrlSlave.Type           type = CtrlSlave.Type.SLAVE;
   private boolean                  fhPermanent = false;
   private String                   srcAddress = null;

   /**
    * Konstruktor
    * 
    * @param ois der Stream aus dem die Config gelesen wird
    * @throws IOException
    */
   public CfgSlaveEntry(ClusterStream ois) throws IOException {
      name = ois.readUTF();
      host = ois.readUTF();
      port = ois.readInt();
      max = ois.readInt();
      srcAddress = ois.readString();
      int x = ois.readByte();
      switch (x) {
         case 1:
            ct = CtrlSlave.ConnectionType.LOGPROT;
            break;
         case 2:
            ct = CtrlSlave.ConnectionType.CLIENTCONNECTION;
            break;
         case 3:
            ct = CtrlSlave.ConnectionType.BUILTIN;
            break;
         default:
            throw new IllegalArgumentException("unkown slave connection type: " + x);
      }
      switch (x = ois.readByte()) {
         case 1:
            type = CtrlSlave.Type.SLAVE;
            break;
         case 2:
            type = CtrlSlave.Type.BOMSLAVE;
            break;
         default:
            throw new IllegalArgumentException("unkown slave type: " + x);
      }
      fhPermanent = ois.readBoolean();
   }

   /**
    * schreibt den Slave auf einen Stream
    * 
    * @param oos der Stream
    * @throws IOException
    */
   public void write(ClusterStream oos) throws IOException {
      oos.writeUTF(name);
      oos.writeUTF(host);
      oos.writeInt(port);
      oos.writeInt(max);
      oos.writeString(srcAddress);
      switch (ct) {
         case LOGPROT:
            oos.writeByte(1);
            break;
         case CLIENTCONNECTION:
            oos.writeByte(2);
            break;
         case BUILTIN:
            oos.writeByte(3);
            break;
         default:
            throw new IllegalArgumentException("unkown slave connection type: " + ct);
      }
      switch (type) {
         case SLAVE:
            oos.writeByte(1);
            break;
         case BOMSLAVE:
            oos.writeByte(2);
            break;
         default:
            throw new IllegalArgumentException("unkown slave type: " + type);
      }
      oos.writeBoolean(fhPermanent);
   }

   /**
    * Konstruktor
    * 
    * @param name Name des Slaves
    */
   public CfgSlaveEntry(String name) {
      this.name = name;
   }

   /**
    * Name des Slaves
    * 
    * @return Name
    */
   public String getName() {
      return name;
   }

   /**
    * Port des Slaves
    * 
    * @param port Port
    */
   public void setPort(int port) {
      this.port = port;
   }

   /**
    * Port des Slaves
    * 
    * @return der Port
    */
   public int getPort() {
      return port;
   }

   /**
    * Hostname des Slaves
    * 
    * @param host Hostname
    */
   public void setHost(String host) {
      this.host = host;
   }

   /**
    * Hostname des Slaves
    * 
    * @return Hostname
    */
   public String getHost() {
      return host;
   }

   /**
    * max. parallele Verbindungen
    * 
    * @param max Anzahl Verbindungen
    */
   public void setMax(int max) {
      this.max = max;
   }

   /**
    * max. parallele Verbindungen
    * 
    * @return Anzahl Verbindungen
    */
   public int getMax() {
      return max;
   }

   /**
    * Art der Verbindung
    * 
    * @param ct ConnectionType
    */
   public void setConnection(CtrlSlave.ConnectionType ct) {
      this.ct = ct;
   }

   /**
    * Art der Verbindung
    * 
    * @return ConnectionType
    */
   public CtrlSlave.ConnectionType getConnection() {
      return ct;
   }

   /**
    * Art des Slaves
    * 
    * @param type Typ des Slave
    */
   public void setType(CtrlSlave.Type type) {
      this.type = type;
   }

   /**
    * Art des Slaves
    * 
    * @return Typ Slave
    */
   public CtrlSlave.Type getType() {
      return type;
   }

   /**
    * Der Slave ist nicht fuer einzelne JobStarts da
    * 
    * @param perm True fuer perm. false fuer temp.
    */
   public void setFhPermanent(boolean perm) {
      fhPermanent = perm;
   }

   /**
    * Der Slave ist nicht fuer einzelne JobStarts da
    * 
    * @return True fuer perm. false fuer temp.
    */
   public boolean fhPermanent() {
      return fhPermanent;
   }
   
   public void setSrcAddress(String addr) {
      srcAddress = addr;
   }
   public String getSrcAddress() {
      return srcAddress;
   }
}
