/*
 * Holds a script job: an id plus a list of ScriptUnit objects, with conversion to and from a
 * versioned Map and alias setup for XStream. toMap writes version 2 with the id as a string and
 * each unit in its own map form. The Map constructor reads that back, calling ScriptUnit.fromMap
 * for each entry. copy and duplicate both go through this round trip, and duplicate then gives the
 * job and every unit new ids.
 */
package t3.eldanex.gui.connselect.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.ExportSettings;
import t3.utils.export.ImportDialog;

public class ScriptJob {
    /**
     * Written as the version entry by toMap; the Map constructor treats values above 1 as meaning
     * the id is a string.
     */
    private static final int CURRENT_VERSION = 2;
    // field names are looked up by name in registerConverters
    UUID anI;
    /**
     * Raw list; the code here treats every element as a ScriptUnit.
     */
    private List anJ = new ArrayList();

    public ScriptJob(UUID jobId) {
        this.anI = jobId;

    }

    public ScriptJob(Map map) {
        this.anJ = new ArrayList();
        // A version above 1 means jobId is a UUID string, version 1 means it is a UUID object, and
        // a map without jobId gets a random id. A map with jobId but no version makes the unboxing
        // throw NullPointerException.
        if (map.containsKey("jobId") && (Integer) map.get("version") > 1) {
            this.anI = UUID.fromString((String) map.get("jobId"));
        } else if (map.containsKey("jobId") && (Integer) map.get("version") == 1) {
            this.anI = (UUID) map.get("jobId");
        } else {
            this.anI = UUID.randomUUID();
        }
        // The unit list entry must be present; each of its elements is a unit map.
        List umaps = (List) map.get("intelliShellScriptJobUnits");
        for (Object umobj : umaps) {
            Map<String, Object> umap = (Map<String, Object>) umobj;
            this.anJ.add(ScriptUnit.fromMap(umap));
        }
    }

    public UUID getJobId() {
        return this.anI;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this job.
     */
    public void setUnits(List units) {
        this.anJ = units;
    }

    public List getUnits() {
        return this.anJ;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("version", CURRENT_VERSION);
        map.put("jobId", this.anI.toString());
        map.put("intelliShellScriptJobUnits",
                this.anJ.stream().map(u -> ((ScriptUnit) u).toMap()).collect(Collectors.toList()));
        return map;
    }

    /**
     * Builds the copy from toMap, so units are rebuilt by ScriptUnit.fromMap and keep their ids,
     * while listeners added to the units are not carried over.
     */
    public ScriptJob copy() {
        return new ScriptJob(this.toMap());
    }

    public ScriptJob duplicate() {
        ScriptJob sj = this.copy();
        sj.regenerateJobId();
        return sj;
    }

    /**
     * Gives the job and each unit a new random id; the cast assumes every list element is a
     * ScriptUnit.
     */
    public void regenerateJobId() {
        this.anI = UUID.randomUUID();
        List<ScriptUnit> unitList = this.anJ;
        for (ScriptUnit unit : unitList) {
            unit.regenerateUnitId();
        }
    }

    /**
     * Registers XStream aliases. Each field alias takes its field name from
     * getDeclaredField(...).getName(), so renaming a listed field throws NoSuchFieldException;
     * that exception is logged, and no alias after the failing one is registered. The type aliases
     * map the given serialized type names to these classes.
     */
    public static void registerConverters(XStream m_xstream) {
        try {
            m_xstream.aliasField("IZ", ScriptJob.class,
                    ScriptJob.class.getDeclaredField("anI").getName());
            m_xstream.aliasField("Ja", ScriptJob.class,
                    ScriptJob.class.getDeclaredField("anJ").getName());


            m_xstream.aliasField("Jb", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anK").getName());
            m_xstream.aliasField("fJ", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("Yz").getName());
            m_xstream.aliasField("Jc", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anL").getName());
            m_xstream.aliasField("Jd", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anM").getName());
            m_xstream.aliasField("Je", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anN").getName());
            m_xstream.aliasField("IA", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("ano").getName());
            m_xstream.aliasField("Jf", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anO").getName());
            m_xstream.aliasField("Jg", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anP").getName());
            m_xstream.aliasField("Jh", ScriptUnit.class,
                    ScriptUnit.class.getDeclaredField("anQ").getName());

            // Uses the same alias as ScriptUnit's ano field, registered here for this class's
            // field of that name.
            m_xstream.aliasField("IA", ConnectionPathDescriptor.class,
                    ConnectionPathDescriptor.class.getDeclaredField("ano").getName());
            m_xstream.aliasField("Ji", UnitEntry.class,
                    UnitEntry.class.getDeclaredField("anR").getName());
            m_xstream.aliasField("Gb", UnitEntry.class,
                    UnitEntry.class.getDeclaredField("akx").getName());
            m_xstream.aliasField("Jj", UnitEntry.class,
                    UnitEntry.class.getDeclaredField("anS").getName());
            m_xstream.aliasField("Jk", UnitTarget.class,
                    UnitTarget.class.getDeclaredField("anT").getName());
            m_xstream.aliasField("Jl", UnitTarget.class,
                    UnitTarget.class.getDeclaredField("anU").getName());
            m_xstream.aliasField("Jm", ScriptTarget.class,
                    ScriptTarget.class.getDeclaredField("anV").getName());
            m_xstream.aliasField("Jn", ScriptTarget.class,
                    ScriptTarget.class.getDeclaredField("anW").getName());
            m_xstream.aliasField("bsa", ExportSettings.class,
                    ExportSettings.class.getDeclaredField("aNy").getName());
            m_xstream.aliasField("boa", ExportSettings.class,
                    ExportSettings.class.getDeclaredField("bnG").getName());

            m_xstream.aliasType("t3.eldanex.gui.h.a.b.a",
                    ScriptJob.class);
            m_xstream.aliasType("t3.eldanex.gui.h.a.b.b",
                    ScriptUnit.class);
            m_xstream.aliasType("t3.eldanex.gui.h.a.b.d",
                    UnitEntry.class);
            m_xstream.aliasType("t3.eldanex.gui.h.a.b.e",
                    UnitTarget.class);
            m_xstream.aliasType("t3.eldanex.gui.h.a.b.f",
                    ScriptTarget.class);
            m_xstream.aliasType("t3.utils.export.u",
                    ImportDialog.class);
            m_xstream.aliasType("t3.utils.export.w",
                    ExportSettings.class);

        } catch (NoSuchFieldException ex) {
            Logger.error(ex, "Field not found");
        }
    }
}
