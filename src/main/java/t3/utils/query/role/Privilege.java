/*
 * Pairs one ResourcePattern with a list of action entries. Role keeps lists of these and copies
 * them through clone, which fills a fresh Privilege via copyInto.
 */
package t3.utils.query.role;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class Privilege implements Cloneable {

    protected ResourcePattern resource;

    protected List actions;

    public Privilege() {
        this.actions = new ArrayList();
        // Starts with an empty database/collection pattern rather than null, so
        // getResource().getDatabase() works on a new instance.
        this.resource = ResourcePattern.forCollection("", "");
    }

    public Privilege(ResourcePattern resourcePattern) {
        this.actions = new ArrayList();
        this.resource = resourcePattern;
    }

    public ResourcePattern getResource() {
        return this.resource;
    }

    public void setResource(ResourcePattern value) {
        this.resource = value;
    }

    public List getActions() {
        return this.actions;
    }

    public void setActions(List value) {
        this.actions = value;
    }

    public Object clone() throws CloneNotSupportedException {
        Privilege result = new Privilege();
        this.copyInto(result);
        return result;
    }

    /**
     * ResourcePattern holds only booleans and strings, so its Object clone gives an independent
     * pattern; the actions list is new, but its elements are shared.
     */
    public void copyInto(Privilege result) {
        try {
            result.resource = (ResourcePattern)this.resource.clone();
        } catch (CloneNotSupportedException e) {
            ;
        }

        result.actions = new ArrayList(this.actions);
    }

    public static Image getIcon() {
        return IconRegistry.getImage(IconKey.Privilege);
    }
}
