// Stand-in of the business platform: the type of a data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {

    private final String name;
    private final LocaleString displayName;

    /** The stand-in shows the entity's name as its display name. */
    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
