/*
 * Models one unit of a script job: an id, the script text, the source connection with its id and
 * path descriptor, a target with its file path text, an optional unit number and output listeners.
 * The connection setters keep the source, its id and its ConnectionPathDescriptor in step, and
 * setTarget refreshes the stored target path text. toMap and fromMap convert a unit to and from a
 * versioned Map, and prepareOutput reports each prepared output path to the registered listeners.
 */
package t3.eldanex.gui.connselect.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.export.sources.ConnectionSource;
import t3.utils.export.sources.ConnectionType;
import t3.utils.export.sources.OptionsPanelBase;
import t3.utils.io.paths.OutputPaths;

public class ScriptUnit {
  // field names are looked up by name in ScriptJob.registerConverters
  UUID anK;
  UUID Yz;
  String anL;
  String anM;
  ConnectionPathDescriptor anN;
  ConnectionSource ano;
  UnitTarget anO;
  /**
   * Listeners are held only in memory; toMap does not write them.
   */
  private List anP = new ArrayList();

  public void setConnectionPath(ConnectionPathDescriptor connectionPath) {
    this.anN = connectionPath;
  }

  private Integer anQ;

  /**
   * Both constructors read connectionSource.getId(), so a null source throws NullPointerException.
   */
  private ScriptUnit(UUID unitId, String script, String targetFilePath, ConnectionSource connectionSource, Integer unitNumber, UnitTarget target) {
    this.anK = unitId;
    this.Yz = connectionSource.getId();
    this.anL = script;
    this.anM = targetFilePath;
    this.ano = connectionSource;
    this.anQ = unitNumber;
    this.anO = target;
    this.setConnectionPath(new ConnectionPathDescriptor(connectionSource));
  }

  /**
   * Leaves the script, target, target path and unit number null; describe and toMap need a target
   * to be set before they are called.
   */
  private ScriptUnit(UUID unitId, ConnectionSource connectionSource) {
    this.anK = unitId;
    this.Yz = connectionSource.getId();
    this.ano = connectionSource;
    this.setConnectionPath(new ConnectionPathDescriptor(connectionSource));
  }

  public static ScriptUnit create(UUID unitId, ConnectionSource connectionSource) {
    // A null unitId is replaced with a random one.
    return new ScriptUnit(null != unitId ? unitId : UUID.randomUUID(), connectionSource);
  }

  public UUID getUnitId() {
    return this.anK;
  }

  public Integer getUnitNumber() {
    return anQ;
  }

  public void setUnitNumber(Integer unitNumber) {
    this.anQ = unitNumber;
  }

  public ConnectionPathDescriptor getConnectionPath() {
    return anN;
  }

  public UUID getConnectionId() {
    return Yz;
  }

  /**
   * Changes only the id that describe uses, not the stored source or path descriptor.
   */
  public void setConnectionId(UUID connectionId) {
    this.Yz = connectionId;
  }

  public String getScript() {
    return anL;
  }

  public void setScript(String script) {
    this.anL = script;
  }

  public ConnectionSource getConnection() {
    return ano;
  }

  public String getTargetFilePath() {
    return this.anM;
  }

  public void setTargetFilePath(String targetFilePath) {
    this.anM = targetFilePath;
  }

  public void setConnection(ConnectionSource connection) {
    this.ano = connection;
    this.Yz = connection.getId();
    this.setConnectionPath(new ConnectionPathDescriptor(connection));
  }

  public boolean hasConnection() {
    // True only when a source is set and that source reports itself valid.
    return (null != ano && ano.isValid());
  }

  public UnitTarget getTarget() {
    return this.anO;
  }

  public void setTarget(UnitTarget target) {
    this.anO = target;
    // Keeps the stored target path text equal to the target's own description.
    anM = target.describe();
  }

  public String describe() {
    // The connection is looked up by the stored id; if none is found, the text shows <Connection
    // not found> instead of a name.
    ConnectionConfig cc = (ConnectionConfig)
        ConnectionManager.getInstance().findConnection(this.getConnectionId());

    StringBuilder sb = new StringBuilder();
    sb.append("Source connection (MongoDB):\n\t")
        .append(cc != null ? cc.getName() : "<Connection not found>");

    sb.append("\nTarget File path:\n\t ")
        .append(this.getTarget().describe());
    return sb.toString();
  }

  public String getFileExtension() {
    String ext = ".txt";
    return ext;
  }

  public void regenerateUnitId() {
    this.anK = UUID.randomUUID();
  }

  public void addListener(Consumer listener) {
    this.anP.add(listener);
  }

  /**
   * The prepared path is passed as a string to every listener before it is returned.
   */
  public Path prepareOutput(Path target) {
    Path output = OutputPaths.prepare(target);
    this.notifyListeners(output);
    return output;
  }

  public void notifyListeners(Path target) {
    this.anP.forEach(l -> ((Consumer) l).accept(target.toString()));
  }

  /**
   * Written as version 2 with the id as a string and the source as its own map, which fromMap
   * reads back; the source and target must both be set.
   */
  public Map toMap() {
    Map map = new HashMap();
    map.put("version", 2);
    map.put("unitId", this.anK.toString());
    map.put("script", this.anL);
    map.put("targetFilePath", this.anM);
    map.put("source", this.ano.toMap());
    map.put("unitNumber", anQ);
    map.put("intelliShellScriptTarget", anO.toMap());
    return map;
  }

  public static ScriptUnit fromMap(Map map) {
    UUID unitId = null;
    // A version above 1 means the id is a UUID string and source is a map whose type entry names a
    // ConnectionType; otherwise both entries hold the objects themselves. An unknown type name
    // makes ConnectionType.valueOf throw IllegalArgumentException.
    if (null != map.get("version") && (Integer) map.get("version") > 1) {
      unitId = UUID.fromString((String) map.get("unitId"));
    } else {
      unitId = (UUID) map.get("unitId");
    }
    String script = (String) map.get("script");
    String targetFilePath = (String) map.get("targetFilePath");
    ConnectionSource connection = null;
    if (null != map.get("version") && (Integer) map.get("version") > 1) {
      Map connMap = (Map) map.get("source");
      ConnectionType connType = ConnectionType.valueOf((String) connMap.get("type"));
      connection = OptionsPanelBase.create(connType, connMap);
    } else {
      connection = (ConnectionSource) map.get("source");
    }
    Integer unitNumber = (Integer) map.get("unitNumber");
    UnitTarget target = UnitTarget.fromMap((Map) map.get("intelliShellScriptTarget"));
    return new ScriptUnit(unitId, script, targetFilePath, connection, unitNumber, target);
  }
}
